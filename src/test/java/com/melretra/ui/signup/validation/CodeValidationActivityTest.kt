/*
 * Tests CodeValidationActivity after a plain sign-up: the e-mailed code activates the account and
 * signs it in, an empty or wrong code is refused, and resend issues a new code both after sign-up
 * and when opened for a password change. afterSignup registers an account on the test server and
 * stores the user and password in preferences before opening the screen. Codes are read from the
 * server's last code for the address.
 */
package com.melretra.ui.signup.validation

import android.content.Intent
import com.melretra.AccountTest
import com.melretra.R
import com.melretra.models.AccessToken
import com.melretra.ui.home.HomeActivity
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_NEW_USER
import com.melretra.utils.PREFS_PASS
import com.melretra.utils.PREFS_USER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J5: the e-mailed code validates the new account, which is then signed in; resend; wrong codes. */
class CodeValidationActivityTest : AccountTest() {

    /**
     * Set by afterSignup; the account's username serves as its e-mail address.
     */
    private lateinit var email: String

    /** A plain account just signed up, stored as the sign-up screen stores it (user, password); then this screen. */
    private fun afterSignup(): CodeValidationActivity {
        // The preferences hold what sign-up saves, so validation can sign in with that user and
        // password.
        val user = register()
        email = user.username
        prefs.putObject(PREFS_USER, user)
        prefs.saveString(PREFS_PASS, "secret1")
        return open()
    }

    @Test
    fun codeValidatesAndSignsIn() {
        val screen = afterSignup()
        // Types the code the server last sent to this address.
        screen.type(R.id.tietCode, server.lastCode(email)!!)
        screen.click(R.id.btnValidate)
        started(screen, HomeActivity::class.java)
        assertTrue(server.isActive(email))
        assertTrue(prefs.getValueBoolean(PREFS_NEW_USER))
        prefs.getObject(PREFS_ACCESS_TOKEN, AccessToken::class.java)!!
    }

    @Test
    fun emptyOrWrongCodeIsRefused() {
        val screen = afterSignup()
        screen.click(R.id.btnValidate)
        // An empty code fails locally with a field error; a wrong one goes to the server and
        // returns a snackbar.
        assertEquals("Ingresa el código", screen.error(R.id.tietCode))
        screen.type(R.id.tietCode, "wrong")
        screen.click(R.id.btnValidate)
        screen.awaitSnackbar("El código no es válido")
        assertNull(shadowOf(screen).peekNextStartedActivity())
        // After both refusals nothing was started and the account remains inactive.
        assertFalse(server.isActive(email))
    }

    @Test
    fun resendMakesANewCode() {
        val screen = afterSignup()
        val first = server.lastCode(email)
        screen.click(R.id.tvResend)
        screen.awaitSnackbar("Se envió un nuevo código a tu correo electrónico")
        // Resend must replace the last code with a different one.
        assertNotEquals(first, server.lastCode(email))

        // With fromChangePass and an e-mail, the same screen serves password recovery and shows
        // its own resend message.
        val recovery = open<CodeValidationActivity>(Intent().putExtra("fromChangePass", true).putExtra("email", email))
        val second = server.lastCode(email)
        recovery.click(R.id.tvResend)
        recovery.awaitSnackbar("Se ha enviado correctamente el código de verificación. Revisa tu correo electrónico")
        assertNotEquals(second, server.lastCode(email))
    }
}
