package com.melretra

import android.app.DownloadManager
import android.os.Looper
import com.melretra.models.DownloadedPodcasts
import com.melretra.models.User
import com.melretra.rest.ServiceGenerator
import com.melretra.stubserver.StubServer
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_USER
import io.realm.Realm
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Base of the app's tests: the stand-in backend runs in-process with the sample catalogue and the
 * app points at it; the local store and the HTTP cache start empty.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val server: StubServer by lazy {
            StubServer(File("stubs/server/catalogue.json")).start()
                .also { System.setProperty("melretra.api.url", it.baseUrl) }
        }
    }

    @Before
    fun emptyStore() {
        server
        ServiceGenerator.myCache.evictAll()
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
    }

    /** Runs the main looper until [done] holds, so that answers from background threads arrive. */
    fun idleUntil(timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The download service's part: every download asked for ends ([status]), which stops the app's progress polling. */
    fun finishDownloads(status: Int = DownloadManager.STATUS_SUCCESSFUL) {
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java))
        for (row in Realm.getDefaultInstance().where(DownloadedPodcasts::class.java).findAll()) {
            shadowOf(manager.getRequest(row.idDownload)).setStatus(status)
        }
    }

    /** Makes a validated account on the server (password "secret1") and stores its session as sign-in does. */
    fun signIn(email: String = "user${System.nanoTime()}@example.com"): User {
        val api = ServiceGenerator.getInstance()
        api.signup(mapOf("firstName" to "Ana", "lastName" to "Pérez", "birthday" to "01-01-1990",
                "gender" to "FEMENINO", "nickname" to email.substringBefore('@'), "phoneNumber" to "5550000",
                "electronicAddress" to email, "username" to email, "password" to "secret1",
                "authProvider" to "MELRETRA")).blockingFirst()
        api.validateCode(email, server.lastCode(email)!!).blockingFirst()
        val prefs = ModelPreferences(RuntimeEnvironment.getApplication())
        prefs.putObject(PREFS_ACCESS_TOKEN, api.accessTokenPia("password", email, "secret1").blockingFirst())
        val user = api.getUserInfo(email).blockingFirst()
        prefs.putObject(PREFS_USER, user)
        return user
    }
}
