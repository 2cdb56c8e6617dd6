package com.melretra.ui.socialauth

import android.app.Activity
import android.content.Intent
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.melretra.AccountTest
import com.melretra.R
import com.melretra.models.AccessToken
import com.melretra.models.User
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.signup.SignupActivity
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_USER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J3: Facebook and Google sign-in through their stand-ins; Instagram opens the browser. */
class MainActivityTest : AccountTest() {

    /** Clicks [button] and answers the sign-in request it starts with [result]. */
    private fun MainActivity.signInWith(button: Int, resultCode: Int, result: Intent) {
        click(button)
        // receiveResult matches the request Intent that nextStartedActivity takes off the queue to
        // its request code and calls onActivityResult, as if the sign-in screen had returned.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, resultCode, result)
        idleUntil { true }
    }

    private fun facebook(id: String) = Intent().putExtra(LoginManager.EXTRA_ME, """{"id":"$id","first_name":"Ana",
        "last_name":"Pérez","email":"$id@example.com","gender":"female","picture":{"data":{"url":"http://x/a.png"}}}""")

    private fun google(email: String?) = Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email)
            .putExtra(GoogleSignIn.EXTRA_GIVEN_NAME, "Luis").putExtra(GoogleSignIn.EXTRA_FAMILY_NAME, "Gómez")
            .putExtra(GoogleSignIn.EXTRA_PHOTO_URL, "http://x/l.png")

    @Test
    fun googleAccountSignsInAndOpensHome() {
        val email = register("GOOGLE").username
        val main = open<MainActivity>()
        main.signInWith(R.id.btnGmail, Activity.RESULT_OK, google(email))
        started(main, HomeActivity::class.java)
        assertEquals(email, prefs.getObject(PREFS_USER, User::class.java)!!.username)
        prefs.getObject(PREFS_ACCESS_TOKEN, AccessToken::class.java)!!
    }

    @Test
    fun unknownFacebookAccountOpensSignupPrefilled() {
        // nanoTime keeps the id from matching any account made earlier, so the grant fails and
        // sign-up opens.
        val id = "fb${System.nanoTime()}"
        val main = open<MainActivity>()
        main.signInWith(R.id.btnFacebook, Activity.RESULT_OK, facebook(id))
        val signup = started(main, SignupActivity::class.java)
        assertEquals("facebook-token-$id", signup.getStringExtra("token"))
        assertEquals("FACEBOOK", signup.getStringExtra("authProvider"))
        assertEquals(mapOf("firstName" to "Ana", "lastName" to "Pérez", "electronicAddress" to "$id@example.com",
                "username" to id, "gender" to "FEMENINO", "avatar" to "http://x/a.png"), signup.getSerializableExtra("request"))
    }

    @Test
    fun unknownGoogleAccountWithoutAFamilyNameOpensSignupWithoutIt() {
        val email = "g${System.nanoTime()}@example.com"
        val main = open<MainActivity>()
        main.signInWith(R.id.btnGmail, Activity.RESULT_OK, google(email).apply { removeExtra(GoogleSignIn.EXTRA_FAMILY_NAME) })
        val signup = started(main, SignupActivity::class.java)
        // The maps are compared whole, so lastName must be left out, not sent as null.
        assertEquals(mapOf("firstName" to "Luis", "electronicAddress" to email, "username" to email, "avatar" to "http://x/l.png"),
                signup.getSerializableExtra("request"))
    }

    @Test
    fun cancelledSignInsStayOnTheChooser() {
        val main = open<MainActivity>()
        main.signInWith(R.id.btnFacebook, Activity.RESULT_CANCELED, Intent())
        main.signInWith(R.id.btnGmail, Activity.RESULT_CANCELED, google(null))
        // signInWith already took both sign-in requests off the queue, so anything here was
        // started after a cancel.
        assertNull(shadowOf(main).peekNextStartedActivity())
        assertEquals(emptyList<String>(), main.snackbars())
    }

    @Test
    fun instagramOpensTheBrowser() {
        val main = open<MainActivity>()
        main.click(R.id.btnInstagram)
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // Only the host and path are checked, not the scheme or query.
        assertEquals("api.instagram.com/oauth/authorize", browser.data!!.host + browser.data!!.path)
    }
}
