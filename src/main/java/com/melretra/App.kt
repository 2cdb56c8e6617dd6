/*
 * Sets up process-wide state when the app starts and offers helpers that other code reaches
 * through the static applicationContext(). onCreate turns on Facebook app event logging, makes a
 * named Realm database the default, and puts DefaultExceptionHandler in front of the existing
 * crash handler. The mutable service and podcastPlaying fields are shared state that the crash
 * handler reads to save the playback position. The other methods clear the login session, check
 * connectivity and create an RSA key pair in the Android Keystore.
 */
package com.melretra

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import com.facebook.appevents.AppEventsLogger
import com.melretra.models.Podcast
import com.melretra.playback.MusicService
import com.melretra.ui.socialauth.MainActivity
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_USER

import io.realm.Realm
import io.realm.RealmConfiguration

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Calendar

import javax.security.auth.x500.X500Principal

class App : Application() {

    var service: MusicService? = null
    var podcastPlaying: Podcast? = null
    val ENCRYPTION_ALIAS = "PiaEncryptionAlias"

    /**
     * Assigned during construction, so instance is set before onCreate runs; applicationContext()
     * throws if it is called while instance is still null.
     */
    init {
        instance = this
    }

    companion object {
        private var instance: App? = null
        fun applicationContext() : App {
            return instance as App
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppEventsLogger.activateApp(this)

        // Realm.init must run before the configuration is built; deleteRealmIfMigrationNeeded
        // wipes the stored data when the schema changes instead of migrating it.
        Realm.init(this)
        val config = RealmConfiguration.Builder()
                .name("piarealm.realm")
                .deleteRealmIfMigrationNeeded()
                .build()
        Realm.setDefaultConfiguration(config)

        // The previous handler is kept so that DefaultExceptionHandler can pass each crash on to
        // it after saving state.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(DefaultExceptionHandler(defaultHandler))
    }

    fun removeSession() {
        ModelPreferences(this).removeObject(PREFS_USER)
        ModelPreferences(this).removeObject(PREFS_ACCESS_TOKEN)
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TOP drops
        // any activities above an existing MainActivity.
        Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.run { startActivity(this) }
    }

    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23 and up, a network counts only if it uses Wi-Fi or cellular transport, so an
        // Ethernet-only connection returns false; older versions report isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork
            network ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            capabilities ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        }else{
            val networkInfo : NetworkInfo? = connectivityManager.activeNetworkInfo
            networkInfo?.let { return it.isConnected }
            return false
        }
    }

    /**
     * Creates the RSA pair in the Android Keystore under ENCRYPTION_ALIAS, picking the API 23 spec
     * or the older KeyPairGeneratorSpec by SDK version.
     */
    fun generateSecretKey(): KeyPair {
        val keyPair: KeyPair
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            // The key may encrypt and decrypt, with SHA-256 or SHA-512 digests.
            kpg.initialize(KeyGenParameterSpec.Builder(
                    ENCRYPTION_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .build())
            keyPair = kpg.generateKeyPair()
        } else {
            // The pre-23 spec needs a self-signed certificate, valid from now until ten years
            // later, with serial number one.
            val start = Calendar.getInstance()
            val end = Calendar.getInstance()
            end.add(Calendar.YEAR, 10)
            val spec = KeyPairGeneratorSpec.Builder(this)
                    .setAlias(ENCRYPTION_ALIAS)
                    .setSubject(X500Principal("CN=PIA , O=PIA C=COLOMBIA"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.time)
                    .setEndDate(end.time)
                    .build()
            val kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            kpg.initialize(spec)
            keyPair = kpg.generateKeyPair()
        }

        return keyPair
    }
}
