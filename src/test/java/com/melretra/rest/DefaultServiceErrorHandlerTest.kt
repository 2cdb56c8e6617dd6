/*
 * Drives the login and Google sign-in screens into service failures and checks what the user sees.
 * When the token has been invalidated, the app goes to MainActivity and the stored token and user
 * are cleared. A missing network and the offline-mode preference each show their own snackbar
 * text. With the network down, a repeated Google sign-in still reaches SignupActivity.
 */
package com.melretra.rest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.melretra.AccountTest
import com.melretra.R
import com.melretra.ui.login.LoginActivity
import com.melretra.ui.signup.SignupActivity
import com.melretra.ui.socialauth.MainActivity
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_MODE_OFFLINE
import com.melretra.utils.PREFS_USER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J8: service errors as the screens show them (an HTTP error's own message is in LoginActivityTest). */
class DefaultServiceErrorHandlerTest : AccountTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Setting the active network info to null makes the connectivity shadow report no network.
     */
    private fun networkDown() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .setActiveNetworkInfo(null)

    /**
     * Fills in and submits the login form, and returns the activity so the caller can wait for its
     * snackbar.
     */
    private fun loginWith(email: String): LoginActivity {
        val login = open<LoginActivity>()
        login.type(R.id.tietUsername, email)
        login.type(R.id.tietPassword, "secret1")
        login.click(R.id.btnLogin)
        return login
    }

    @Test
    fun invalidTokenEndsTheSession() {
        val email = signIn().username
        // Logging out on the server invalidates the token that is still stored on the device.
        ServiceGenerator.getInstance().logout(email).blockingFirst()
        // Sign-in's own fetch of the user is cached for 3 s.
        ServiceGenerator.myCache.evictAll()
        // Fetches the user with the dead token; the test then waits for the started activity that
        // follows.
        open<LoginActivity>().presenter.getUserInfo(email)
        // Peeks first, so the intent is still queued for the next line to pop.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(prefs.hasPreference(PREFS_ACCESS_TOKEN) || prefs.hasPreference(PREFS_USER))
    }

    @Test
    fun noNetworkShowsInternetError() {
        val email = register().username
        networkDown()
        loginWith(email).awaitSnackbar(app.getString(R.string.internet_error))
    }

    @Test
    fun offlineModeShowsModeOffline() {
        val email = register().username
        // The preference alone, with the network still up, leads to the offline-mode message.
        prefs.saveBoolean(PREFS_MODE_OFFLINE, true)
        loginWith(email).awaitSnackbar(app.getString(R.string.mode_offline))
    }

    @Test
    fun noNetworkServesAnAnswerFromTheCache() {
        // The nanoTime in the address gives each run its own email.
        val google = Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "c${System.nanoTime()}@example.com")
                .putExtra(GoogleSignIn.EXTRA_GIVEN_NAME, "Luis").putExtra(GoogleSignIn.EXTRA_FAMILY_NAME, "Gómez")
        fun signInWithGoogle(): Intent {
            val main = open<MainActivity>()
            main.click(R.id.btnGmail)
            // Answers the sign-in activity that MainActivity started with a success result
            // carrying the Google extras.
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, google)
            return started(main, SignupActivity::class.java)
        }
        signInWithGoogle()
        networkDown()
        // This pass has no network, so reaching SignupActivity depends on the cached answer from
        // the first pass.
        signInWithGoogle()
    }
}
