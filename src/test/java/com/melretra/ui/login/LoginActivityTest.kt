/*
 * Tests e-mail sign-in. login() clears the stored token and user, opens MainActivity, taps the
 * e-mail button and returns the LoginActivity it started. The tests type into fields, click, then
 * check the next started activity, the saved preferences, the field errors and the snackbars. One
 * test also attaches a java.util.logging handler to OkHttpClient's logger to check that the access
 * token appears in no logged message.
 */
package com.melretra.ui.login

import com.melretra.AccountTest
import com.melretra.R
import com.melretra.models.AccessToken
import com.melretra.models.User
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.socialauth.MainActivity
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_USER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** J2: e-mail sign-in from the chooser. */
class LoginActivityTest : AccountTest() {

    /**
     * signIn() leaves the account on the server, but clearing both preferences here signs the app
     * out. The test must therefore sign in through the screen.
     */
    private fun login(): LoginActivity {
        prefs.removeObject(PREFS_ACCESS_TOKEN)
        prefs.removeObject(PREFS_USER)
        val main = open<MainActivity>()
        main.click(R.id.btnEmail)
        return next(main)
    }

    @Test
    fun signsInAndOpensHomeWithoutLoggingTheToken() {
        val logged = mutableListOf<String>()
        // Collects every record's message. The list is synchronized because log records may arrive
        // from OkHttp's own threads.
        val log = object : Handler() {
            override fun publish(record: LogRecord) { synchronized(logged) { logged += record.message } }
            override fun flush() {}
            override fun close() {}
        }
        // Attached before any request, so every record from the sign-in is seen. It is removed
        // only after the token has been read.
        Logger.getLogger(okhttp3.OkHttpClient::class.java.name).addHandler(log)
        val email = signIn().username
        val login = login()
        // The spaces around the address must be trimmed: the user saved later must equal the bare
        // e-mail.
        login.type(R.id.tietUsername, " $email ")
        login.type(R.id.tietPassword, "secret1")
        login.click(R.id.btnLogin)
        started(login, HomeActivity::class.java)
        assertEquals(email, prefs.getObject(PREFS_USER, User::class.java)!!.username)
        val token = prefs.getObject(PREFS_ACCESS_TOKEN, AccessToken::class.java)!!.accessToken
        Logger.getLogger(okhttp3.OkHttpClient::class.java.name).removeHandler(log)
        // Each collected message is searched for the token as a substring.
        assertTrue(synchronized(logged) { logged.none { token in it } })
    }

    @Test
    fun emptyFieldsAreRefused() {
        val login = login()
        // Only one field is blank each time, so each error belongs to one field. A whitespace-only
        // value counts as empty.
        login.type(R.id.tietPassword, "secret1")
        login.type(R.id.tietUsername, "  ")
        login.click(R.id.btnLogin)
        assertEquals("Ingresa tu nombre de usuario", login.error(R.id.tietUsername))
        login.type(R.id.tietUsername, "ana@example.com")
        login.type(R.id.tietPassword, " ")
        login.click(R.id.btnLogin)
        assertEquals("Ingresa tu contraseña", login.error(R.id.tietPassword))
        // Neither refusal may start an activity or show a snackbar.
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertEquals(emptyList<String>(), login.snackbars())
    }

    @Test
    fun wrongPasswordShowsTheServerMessage() {
        val email = signIn().username
        val login = login()
        login.type(R.id.tietUsername, email)
        login.type(R.id.tietPassword, "wrong")
        login.click(R.id.btnLogin)
        // A wrong password shows the server's message as a snackbar and saves no token.
        login.awaitSnackbar("Usuario o contraseña incorrectos")
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertNull(prefs.getObject(PREFS_ACCESS_TOKEN, AccessToken::class.java))
    }
}
