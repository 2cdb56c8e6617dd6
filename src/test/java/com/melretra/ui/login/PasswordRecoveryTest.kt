/*
 * Walks the password-recovery chain: LoginActivity, RecoverPasswordActivity,
 * CodeValidationActivity, ChangePasswordActivity, then LoginActivity again. next<T>() takes each
 * screen from the one before it. The code typed is read from the server with lastCode for that
 * e-mail. The other tests check the error shown for each bad field, and that a refused change
 * leaves the server's password as it was.
 */
package com.melretra.ui.login

import android.content.Intent
import com.melretra.AccountTest
import com.melretra.R
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.login.changepass.ChangePasswordActivity
import com.melretra.ui.login.recoverpass.RecoverPasswordActivity
import com.melretra.ui.signup.validation.CodeValidationActivity
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_USER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J6: recovery code by e-mail, new password, sign-in with it. */
class PasswordRecoveryTest : AccountTest() {

    @Test
    fun newPasswordSignsInAndTheOldOneNoLonger() {
        // The account exists on the server, but clearing the token and user below leaves the app
        // signed out.
        val email = signIn().username
        prefs.removeObject(PREFS_ACCESS_TOKEN)
        prefs.removeObject(PREFS_USER)
        val login = open<LoginActivity>()
        login.click(R.id.tvRecover)
        val recover = next<RecoverPasswordActivity>(login)
        recover.type(R.id.tietEmail, email)
        recover.click(R.id.btnSend)
        val validation = next<CodeValidationActivity>(recover)
        // lastCode must hold a code for this address, or the !! throws.
        validation.type(R.id.tietCode, server.lastCode(email)!!)
        validation.click(R.id.btnValidate)
        val change = next<ChangePasswordActivity>(validation)
        change.type(R.id.tietPassword, "newpass1")
        change.type(R.id.tietPasswordConfirm, "newpass1")
        change.click(R.id.btnSend)
        val again = next<LoginActivity>(change)
        again.type(R.id.tietUsername, email)
        again.type(R.id.tietPassword, "newpass1")
        again.click(R.id.btnLogin)
        started(again, HomeActivity::class.java)
        // A direct password-grant request with the old password must now fail. runCatching catches
        // the error that blockingFirst rethrows.
        assertTrue(runCatching { ServiceGenerator.getInstance().accessTokenPia("password", email, "secret1").blockingFirst() }.isFailure)
    }

    @Test
    fun recoveryRefusesAnEmptyOrUnknownEmail() {
        val recover = open<RecoverPasswordActivity>()
        recover.type(R.id.tietEmail, " ")
        recover.click(R.id.btnSend)
        assertEquals("Ingresa tu correo electrónico", recover.error(R.id.tietEmail))
        // nanoTime gives an address that no account holds.
        recover.type(R.id.tietEmail, "nobody${System.nanoTime()}@example.com")
        recover.click(R.id.btnSend)
        recover.awaitSnackbar("El correo no está registrado")
        assertNull(shadowOf(recover).peekNextStartedActivity())
    }

    @Test
    fun newPasswordMustBeGivenAndConfirmed() {
        val email = signIn().username
        // Opened directly with email and code extras, without going through the earlier screens.
        val change = open<ChangePasswordActivity>(Intent().putExtra("email", email).putExtra("code", "123456"))
        // Each refusal clicks send and compares the error on the named field.
        fun refused(field: Int, message: String) {
            change.click(R.id.btnSend)
            assertEquals(message, change.error(field))
        }
        refused(R.id.tietPassword, "Ingresa una contraseña")
        change.type(R.id.tietPassword, "newpass1")
        refused(R.id.tietPasswordConfirm, "Confirma tu contraseña")
        change.type(R.id.tietPasswordConfirm, "newpass2")
        // A mismatch is reported on the first password field, not on the confirmation field.
        refused(R.id.tietPassword, "Las contraseñas no coinciden")
        assertNull(shadowOf(change).peekNextStartedActivity())
        // The refusals leave the account's password as signIn() set it.
        assertEquals("secret1", server.password(email))
    }
}
