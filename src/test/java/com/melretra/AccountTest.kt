package com.melretra

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.melretra.models.User
import com.melretra.rest.ServiceGenerator
import com.melretra.utils.ModelPreferences
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helpers of the account screens' tests: the next screen, typing, Snackbar texts, accounts on the server. */
abstract class AccountTest : AppTest() {

    val prefs get() = ModelPreferences(RuntimeEnvironment.getApplication())

    /** Launches [T] with [intent], as the screen before it would start it. */
    inline fun <reified T : Activity> open(intent: Intent = Intent()): T =
            Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Waits until [from] starts an activity and returns its Intent, checking its target. */
    fun started(from: Activity, target: Class<*>): Intent {
        idleUntil { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity.also { check(it.component?.className == target.name) { "started $it" } }
    }

    /** Launches the screen [from] started, with its Intent. */
    inline fun <reified T : Activity> next(from: Activity): T = open(started(from, T::class.java))

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idleUntil { true }
    }

    fun Activity.error(id: Int): String? = findViewById<EditText>(id).error?.toString()

    /** Texts of the Snackbars shown on this screen, oldest first. */
    fun Activity.snackbars(): List<String> = texts(window.decorView)

    private fun texts(v: View): List<String> = when {
        v.id == com.google.android.material.R.id.snackbar_text -> listOf((v as TextView).text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits for a Snackbar with [text] on this screen. */
    fun Activity.awaitSnackbar(text: String) = idleUntil { text in snackbars() }

    /** Signs an account up on the server as the sign-up screen does (own accounts still to validate). */
    fun register(provider: String = "MELRETRA", username: String? = null,
                 email: String = "u${System.nanoTime()}@example.com"): User =
        ServiceGenerator.getInstance().signup(mapOf("firstName" to "Ana", "lastName" to "Pérez", "nickname" to "ana",
                "electronicAddress" to email, "username" to (username ?: email), "password" to "secret1",
                "authProvider" to provider)).blockingFirst()
}
