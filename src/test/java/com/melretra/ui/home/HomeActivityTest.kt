/*
 * Tests HomeActivity and provides the start helpers that HomeFragmentTest also uses. startMedia
 * binds MusicService and then builds and sets up an activity, and startHome uses it for
 * HomeActivity. next takes the next started intent from the activity's shadow and returns its
 * class name. The tests cover page switching with the bottom navigation, the toolbar menu targets,
 * the notification badge and device token, and the new-user and episode extras. They also cover
 * the forced update dialog and Back moving the task to the back.
 */
package com.melretra.ui.home

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melretra.playback.bindMusicService
import com.melretra.AppTest
import com.melretra.R
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.categories.CategoriesActivity
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.notifications.NotificationsActivity
import com.melretra.ui.profile.statistics.StaticsActivity
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_NEW_USER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Starts a BaseMediaActivity, handing it MusicService's binder as the system does on bindService. */
fun <T : Activity> startMedia(type: Class<T>, intent: Intent = Intent()): T {
    // The service is bound before buildActivity, so the binding is in place when setup runs the
    // activity's lifecycle.
    bindMusicService()
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun startHome(intent: Intent = Intent()) = startMedia(HomeActivity::class.java, intent)

/** The class name of the next activity [home] started. */
fun next(home: HomeActivity): String? = shadowOf(home).nextStartedActivity?.component?.className

/** J9: HomeActivity's pages, toolbar, badge, device token, start extras, forced update and Back. */
class HomeActivityTest : AppTest() {

    @Test
    fun pagesToolbarBadgeTokenAndBack() {
        val user = signIn()
        ServiceGenerator.getInstance().subscribe("show-1", "SHOW").blockingAwait()
        val home = startHome()
        // The test waits for two things together: the device token registered on the server, and a
        // badge that reads 3.
        idleUntil { server.deviceToken(user.username) != null && home.findViewById<TextView>(R.id.notification_badge)?.text == "3" }
        val pager = home.findViewById<ViewPager>(R.id.vpContainer)
        val nav = home.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        nav.findViewById<View>(R.id.search).performClick()
        // The search item selects page 2 of the pager.
        assertEquals(2, pager.currentItem)
        pager.currentItem = 3
        // Setting page 3 on the pager selects the profile item, so the pager and the navigation
        // stay in step both ways.
        assertEquals(R.id.profile, nav.selectedItemId)
        shadowOf(home).clickMenuItem(R.id.action_notifications)
        assertEquals(NotificationsActivity::class.java.name, next(home))
        shadowOf(home).clickMenuItem(R.id.action_statistics)
        assertEquals(StaticsActivity::class.java.name, next(home))
        home.onBackPressed()
        assertTrue(shadowOf(home).isTaskMovedToBack)
    }

    @Test
    fun newUserGetsCategoriesAndTheEpisodeExtraOpensTheEpisode() {
        signIn()
        ModelPreferences(RuntimeEnvironment.getApplication()).saveBoolean(PREFS_NEW_USER, true)
        val home = startHome(Intent().putExtra("episodeUuid", "ep-05"))
        val started = ArrayList<Intent>()
        // Each poll collects at most one started intent and stops at two, because the categories
        // screen and the episode screen may start in either order.
        idleUntil { shadowOf(home).nextStartedActivity?.let { started += it }; started.size == 2 }
        assertEquals(setOf(CategoriesActivity::class.java.name, EpisodeActivity::class.java.name),
                started.map { it.component!!.className }.toSet())
        assertEquals("ep-05", started.first { it.component!!.className == EpisodeActivity::class.java.name }
                .getStringExtra("episodeUuid"))
    }

    /** The first part that differs decides: "0.9.0" is older than "1.0.3", "1.0.10" newer. */
    @Test
    fun forcedUpdateOnlyForANewerVersion() {
        signIn()
        try {
            var home: HomeActivity? = null
            // 0.9.0 runs first and must show no dialog; 1.0.10 then runs on a new home, and its
            // dialog is the one pressed after the loop.
            for (version in listOf("0.9.0", "1.0.10")) {
                Thread.sleep(3100) // the app caches GET answers for 3 s
                server.setVersion(version, true)
                home = startHome()
                // Half a second and then an idle pass give the version check time to be answered
                // before the dialog is looked up.
                Thread.sleep(500)
                idleUntil { true }
                if (version == "0.9.0") assertNull(ShadowAlertDialog.getLatestAlertDialog())
            }
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            var store: Intent? = null
            // store is polled until clicking the positive button has started an activity, and the
            // store intent's data is then checked.
            idleUntil { store = shadowOf(home).nextStartedActivity; store != null }
            assertEquals("market://details?id=com.melretra", store!!.dataString)
        } finally {
            // finally sets the server back to 1.0.3 with no forced update, so later tests get no
            // update dialog even when this test fails.
            server.setVersion("1.0.3", false)
        }
    }
}
