/*
 * Tests SignupActivity on three paths: a plain sign-up that leads to code validation, a sign-up
 * after a social sign-in that goes straight to home as a new user, and the check of each field in
 * turn. fillPersonal completes the fields that a social sign-in leaves empty, choosing the
 * birthday through the date picker dialog. Results are read from the started intent, the test
 * server's account state and the stored preferences.
 */
package com.melretra.ui.signup

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.CheckBox
import android.widget.RadioButton
import com.melretra.AccountTest
import com.melretra.R
import com.melretra.models.AccessToken
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.signup.validation.CodeValidationActivity
import com.melretra.ui.socialauth.MainActivity
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_NEW_USER
import com.melretra.utils.PREFS_PASS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** J4: sign-up, plain (→ code validation) and after a social sign-in (→ home as a new user). */
class SignupActivityTest : AccountTest() {

    /** Fills the fields a social sign-in leaves empty, picking the birthday in the date picker. */
    private fun SignupActivity.fillPersonal() {
        // The birthday field opens a date picker that starts 18 years before the current year.
        click(R.id.tietBirthday)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 18, picker.datePicker.year)
        // Months count from 0, so 0 is January; after confirming, the field must read 15-01-1990,
        // day first.
        picker.updateDate(1990, 0, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the picker's result reach the field before the text is read.
        idleUntil { true }
        assertEquals("15-01-1990", findViewById<android.widget.EditText>(R.id.tietBirthday).text.toString())
        findViewById<RadioButton>(R.id.rbFemale).isChecked = true
        type(R.id.tietUsername, "ana")
        type(R.id.tietPhone, "5550000")
        findViewById<CheckBox>(R.id.chbTerms).isChecked = true
    }

    @Test
    fun plainSignupOpensCodeValidation() {
        val main = open<MainActivity>()
        main.click(R.id.tvSignup)
        val signup = next<SignupActivity>(main)
        // nanoTime makes the address unique for each run, so the server has no account with it
        // yet.
        val email = "s${System.nanoTime()}@example.com"
        signup.type(R.id.tietName, "Ana")
        signup.type(R.id.tietLastName, "Pérez")
        signup.fillPersonal()
        signup.type(R.id.tietEmail, email)
        signup.type(R.id.tietPassword, "secret1")
        signup.type(R.id.tietPasswordConfirm, "secret1")
        signup.click(R.id.btnSignup)
        started(signup, CodeValidationActivity::class.java)
        // A plain sign-up leaves the account inactive until the code is validated, while the
        // password is already stored on the server and in preferences.
        assertFalse(server.isActive(email))
        assertEquals("secret1", server.password(email))
        assertEquals("secret1", prefs.getValueString(PREFS_PASS))
    }

    @Test
    fun socialSignupSignsInAsNewUser() {
        val email = "g${System.nanoTime()}@example.com"
        // The request map, token and provider stand for what a social sign-in passes on to this
        // screen.
        val request = hashMapOf<String, Any>("firstName" to "Luis", "lastName" to "Gómez", "electronicAddress" to email,
                "username" to email, "avatar" to "http://x/l.png")
        val signup = open<SignupActivity>(Intent().putExtra("request", request)
                .putExtra("token", "google-token-$email").putExtra("authProvider", "GOOGLE"))
        // The name comes from the provider, so its field is disabled.
        assertFalse(signup.findViewById<android.view.View>(R.id.tietName).isEnabled)
        signup.fillPersonal()
        signup.click(R.id.btnSignup)
        // The social path skips code validation: the account is active at once, the new-user flag
        // is set and an access token is stored; the !! fails when none is.
        started(signup, HomeActivity::class.java)
        assertTrue(server.isActive(email))
        assertTrue(prefs.getValueBoolean(PREFS_NEW_USER))
        prefs.getObject(PREFS_ACCESS_TOKEN, AccessToken::class.java)!!
    }

    @Test
    fun eachFieldIsChecked() {
        val s = open<SignupActivity>(Intent().putExtra("authProvider", "MELRETRA"))
        // refused clicks sign up, expects the message on the field's error or, for 0, in a
        // snackbar, then fills it so the next click fails on the next check.
        fun refused(field: Int, message: String, fill: () -> Unit) {
            s.click(R.id.btnSignup)
            if (field == 0) s.awaitSnackbar(message) else assertEquals(message, s.error(field))
            fill()
        }
        refused(R.id.tietName, "Ingresa tu nombre") { s.type(R.id.tietName, "Ana") }
        refused(R.id.tietLastName, "Ingresa tu apellido") { s.type(R.id.tietLastName, "Pérez") }
        refused(R.id.tietBirthday, "Selecciona tu fecha de nacimiento") { s.type(R.id.tietBirthday, "15-01-1990") }
        refused(0, "Selecciona tu género") { s.findViewById<RadioButton>(R.id.rbMale).isChecked = true }
        refused(R.id.tietUsername, "Ingresa tu nombre de usuario") { s.type(R.id.tietUsername, "ana") }
        refused(R.id.tietPhone, "Ingresa tu número de teléfono") { s.type(R.id.tietPhone, "5550000") }
        refused(R.id.tietEmail, "Ingresa tu correo electrónico") { s.type(R.id.tietEmail, "ana@") }
        // "ana@" passes the empty check but fails the address format.
        refused(R.id.tietEmail, "Ingresa un correo electrónico válido") { s.type(R.id.tietEmail, "ana@example.com") }
        refused(R.id.tietPassword, "Ingresa una contraseña") { s.type(R.id.tietPassword, "secret1") }
        refused(R.id.tietPasswordConfirm, "Confirma tu contraseña") { s.type(R.id.tietPasswordConfirm, "secret2") }
        // With confirmation "secret2", the mismatch error lands on the password field; setting
        // "secret1" clears it.
        refused(R.id.tietPassword, "Las contraseñas no coinciden") { s.type(R.id.tietPasswordConfirm, "secret1") }
        refused(0, "Necesitas aceptar los terminos y condiciones") {}
        // After every refusal no screen was started and the server holds no password for the
        // address, so no account was created.
        assertNull(shadowOf(s).peekNextStartedActivity())
        assertNull(server.password("ana@example.com"))
    }

    @Test
    fun termsLinkOpensTheTerms() {
        val signup = open<SignupActivity>(Intent().putExtra("authProvider", "MELRETRA"))
        signup.click(R.id.lblTerms)
        // next asserts that the terms link started TermsActivity.
        next<TermsActivity>(signup)
    }
}
