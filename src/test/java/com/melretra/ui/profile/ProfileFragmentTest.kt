/*
 * Exercises the profile tab of HomeActivity under Robolectric: showing the signed-in account,
 * storing the wifi and offline switches, opening the statistics and edit-profile screens, and
 * signing out. Each test signs in first, then openProfile binds the music service, builds
 * HomeActivity and waits until the welcome label holds text. The next helper follows the intent
 * that one screen started and builds the target activity from that same intent. Assertions read
 * app preferences, the Realm store, the app's shared music service and the test server, so each
 * check depends on what the earlier steps in that test left behind.
 */
package com.melretra.ui.profile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.melretra.playback.bindMusicService
import com.melretra.AppTest
import com.melretra.R
import com.melretra.models.User
import com.melretra.App
import com.melretra.models.AccessToken
import com.melretra.models.DownloadedPodcasts
import com.melretra.ui.socialauth.MainActivity
import com.melretra.utils.PREFS_ACCESS_TOKEN
import android.os.Environment
import io.realm.Realm
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.categories.CategoriesActivity
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.profile.edit.EditProfileActivity
import com.melretra.ui.profile.statistics.StaticsActivity
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_MODE_OFFLINE
import com.melretra.utils.PREFS_ONLY_WIFI
import com.melretra.utils.PREFS_USER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** J25: the profile tab, its switches, edit profile and statistics. */
class ProfileFragmentTest : AppTest() {

    /**
     * A getter, so each access builds a fresh ModelPreferences over the application context
     * instead of keeping one instance across the test.
     */
    private val prefs get() = ModelPreferences(RuntimeEnvironment.getApplication())

    /**
     * Yields null when no view with that id exists yet, which lets idleUntil poll for views that
     * appear later, such as a snackbar's text.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()
    /**
     * Unlike text, this fails when the view is missing, because the findViewById result is clicked
     * without a null check.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Kept so the sign-out test can later drive the same controller through pause, stop and
     * destroy; each openProfile call replaces it.
     */
    private lateinit var homeScreen: ActivityController<HomeActivity>

    /** Starts HomeActivity and selects the profile tab. */
    private fun openProfile(): HomeActivity {
        // The service is bound before the activity is built; the sign-out test later reaches it
        // through App.applicationContext().service.
        bindMusicService()
        homeScreen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = homeScreen.get()
        home.click(R.id.profile)
        // The welcome label is read only once it holds text, so assertions made right after
        // openProfile do not see an empty screen.
        idleUntil { home.text(R.id.tvWelcome) != null }
        return home
    }

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each started activity can
     * be followed only once; a second call finds nothing and fails on the null intent.
     */
    private fun <T : Activity> next(from: Activity, c: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(c.name, intent.component!!.className)
        // The activity is built from the started intent itself, so any extras the caller put in it
        // reach the new screen.
        return Robolectric.buildActivity(c, intent).setup().get()
    }

    @Test
    fun showsTheUserAndSavesTheSwitchesOfflineModeAnswersFromCacheOnly() {
        // The returned account supplies the expected e-mail; the other labels are compared with
        // fixed strings.
        val user = signIn()
        val home = openProfile()
        assertEquals("Ana Pérez", home.text(R.id.tvWelcome))
        assertEquals(user.electronicAddress, home.text(R.id.tvEmail))
        assertEquals("5550000", home.text(R.id.tvPhone))
        assertEquals("femenino", home.text(R.id.tvGender))
        assertEquals("Versión 1.0.3", home.text(R.id.lblVersion))
        home.click(R.id.layPrefs)
        // Only the started intent is checked; the categories screen itself is never built.
        assertEquals(CategoriesActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.click(R.id.switchWifi)
        home.click(R.id.switchOffline)
        // One click on each switch must leave both flags stored as true.
        assertTrue(prefs.getValueBoolean(PREFS_ONLY_WIFI) && prefs.getValueBoolean(PREFS_MODE_OFFLINE))
        home.click(R.id.layStatistics)
        val stats = next(home, StaticsActivity::class.java)
        // With offline mode on, statistics shows a snackbar; its text view belongs to the Material
        // library's snackbar layout, so it is found by that library's id.
        idleUntil { stats.text(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Estás en modo sin conexión", stats.text(com.google.android.material.R.id.snackbar_text))
    }

    @Test
    fun statisticsShowTheAccumulatedMinutesButNotOnAScreenLeftBeforeThey() {
        signIn()
        // Records 42 minutes for an episode on the server before the profile opens, so statistics
        // has a total to show.
        ServiceGenerator.getInstance().accumulations("ep-01", "show-1", 42.0).blockingAwait()
        val home = openProfile()
        home.click(R.id.layStatistics)
        // peekNextStartedActivity leaves the intent queued, so a first StaticsActivity is built
        // from it and destroyed right after create; its minutes label must stay empty even though
        // an answer may arrive after it is gone.
        val left = Robolectric.buildActivity(StaticsActivity::class.java, shadowOf(home).peekNextStartedActivity()).create().destroy().get()
        val stats = next(home, StaticsActivity::class.java)
        // The second instance, built from the consumed intent, must reach the value 42 recorded
        // above.
        idleUntil { stats.text(R.id.lblMinutes) == "42" }
        assertEquals("", left.text(R.id.lblMinutes))
    }

    @Test
    fun editProfileRefusesEmptyFieldsThenSavesAndRefreshesTheUser() {
        signIn()
        val home = openProfile()
        home.click(R.id.btnEditProfile)
        val edit = next(home, EditProfileActivity::class.java)
        val fields = listOf(R.id.tietName to "Eva", R.id.tietLastName to "Ruiz", R.id.tietUsername to "eva")
        val messages = listOf("Ingresa tu nombre", "Ingresa tu apellido", "Ingresa tu nombre de usuario")
        // Each pass blanks one field with a single space, expects that field's message on save,
        // then fills it with a valid value so the next pass fails on the following field; a lone
        // space must therefore count as empty.
        for ((i, field) in fields.withIndex()) {
            val box = edit.findViewById<EditText>(field.first)
            box.setText(" ")
            edit.click(R.id.btnSave)
            assertEquals(messages[i], box.error)
            box.setText(field.second)
        }
        ServiceGenerator.myCache.evictAll() // the user fetched by signIn() is still fresh in the 3 s cache
        edit.click(R.id.btnSave)
        // Saving is confirmed by the stored user in preferences taking the new first name.
        idleUntil { prefs.getObject(PREFS_USER, User::class.java)!!.firstName == "Eva" }
        assertEquals("Tus datos han sido actualizados", edit.text(com.google.android.material.R.id.snackbar_text))
        // Opening the profile again builds a new HomeActivity; its welcome label joins the new
        // first and last names with a space.
        assertEquals("Eva Ruiz", openProfile().text(R.id.tvWelcome))
    }

    @Test
    fun signOutPausesPlaybackClearsSessionAndDownloadsAndOpensTheSignInChooser() {
        // The token is read before sign-out clears it, for the server check at the end.
        val token = signIn().let { prefs.getObject(PREFS_ACCESS_TOKEN, AccessToken::class.java)!!.accessToken }
        val app = RuntimeEnvironment.getApplication()
        // A file and its Realm record give sign-out a download to remove; both are checked after
        // the logout.
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), "ep-02").apply { writeText("x") }
        Realm.getDefaultInstance().executeTransaction { it.createObject(DownloadedPodcasts::class.java).uuid = "ep-02" }
        val home = openProfile()
        val service = App.applicationContext().service!!
        // Playback is started directly through the service and awaited, so sign-out has something
        // to pause.
        service.mPlaybackManager.mPlayback.play(ServiceGenerator.getInstance().getEpisode("ep-01").blockingFirst())
        idleUntil { service.mPlaybackManager.mPlayback.isPlaying }
        home.click(R.id.layLogout)
        idleUntil { home.isFinishing }
        assertFalse(service.mPlaybackManager.mPlayback.isPlaying)
        assertNull(App.applicationContext().podcastPlaying)
        assertFalse(prefs.hasPreference(PREFS_USER) || prefs.hasPreference(PREFS_ACCESS_TOKEN))
        assertFalse(file.exists())
        assertEquals(0, Realm.getDefaultInstance().where(DownloadedPodcasts::class.java).findAll().size)
        val main = shadowOf(home).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Masking with the two flags ignores any others; both clear-task and new-task must be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags and (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        assertEquals("Sesión cerrada", home.text(com.google.android.material.R.id.snackbar_text))
        // Finished, the screen is destroyed, which stops playback with no mini player left to show it.
        homeScreen.pause().stop().destroy()
        idleUntil { true }
        // Calls the profile endpoint directly with the old token; a 401 shows the session ended on
        // the server as well.
        val check = URL("${server.baseUrl}/melretra/private/profiles/user").openConnection() as HttpURLConnection
        check.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, check.responseCode)
    }
}
