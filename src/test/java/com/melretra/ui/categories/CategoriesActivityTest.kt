/*
 * Exercises the category screens and checks them against the server object the tests inspect. The
 * first test seeds one saved category through the API and marks the user as new. It then checks
 * that CategoriesActivity preselects that category, adds a tapped one on save, clears the new-user
 * flag and shows a toast. The second test walks from CategoriesAllActivity's grid into
 * EpisodesCategoryActivity and pages the recent tab from 20 to 24 rows, while the top tab stays at
 * 10 after its view is rebuilt. It then plays an episode from a recent row, keeps it for later,
 * downloads it and opens it.
 */
package com.melretra.ui.categories

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melretra.R
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.ScreenTest
import com.melretra.ui.categories.episodes.EpisodeCategoryFragment
import com.melretra.ui.categories.episodes.EpisodesCategoryActivity
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_NEW_USER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J24: category preferences, and a category's top and recent episodes. */
class CategoriesActivityTest : ScreenTest() {

    @Test
    fun preferencesAreMarkedAndSaved() {
        val user = signIn()
        // blockingAwait makes the server hold cat-cie before the activity is built, so the
        // preselection the screen shows can only come from that saved list.
        ServiceGenerator.getInstance().postUserCategories(mapOf("userCategories" to listOf(mapOf("uuid" to "cat-cie")))).blockingAwait()
        val prefs = ModelPreferences(RuntimeEnvironment.getApplication())
        // The flag is set to true here so the assertion after saving can see it turned to false.
        prefs.saveBoolean(PREFS_NEW_USER, true)
        val activity = Robolectric.buildActivity(CategoriesActivity::class.java).setup().get()
        // The selection arrives after setup, so it is awaited, and the next line then requires
        // exactly cat-cie to be selected.
        idleUntil { activity.categories.any { it.selected } }
        assertEquals(listOf("cat-cie"), activity.categories.filter { it.selected }.map { it.uuid })

        val list = activity.findViewById<RecyclerView>(R.id.rvCategories)
        // The row index is looked up by uuid, so the order of the categories does not matter, and
        // tapping that row adds cat-tec to the selection.
        list.row(activity.categories.indexOfFirst { it.uuid == "cat-tec" }).performClick()
        activity.findViewById<View>(R.id.btnSave).performClick()
        idleUntil { activity.isFinishing }
        // After saving, the server must hold both the preselected and the tapped category; they
        // are compared as sets, so order is ignored.
        assertEquals(setOf("cat-cie", "cat-tec"), server.categories(user.username).toSet())
        assertFalse(prefs.getValueBoolean(PREFS_NEW_USER))
        assertEquals("Se guardaron correctamente tus preferencias", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun categoryEpisodesArePagedPlayedKeptAndOpened() {
        val user = signIn()
        recordPlays()
        val all = Robolectric.buildActivity(CategoriesAllActivity::class.java).setup().get()
        val grid = all.findViewById<RecyclerView>(R.id.rvCategories)
        // The grid must show three categories, and its row 0 is expected to carry cat-tec in the
        // categoryId extra.
        idleUntil { grid.count() == 3 }
        grid.row(0).performClick()
        val intent: Intent = shadowOf(all).nextStartedActivity
        assertEquals("cat-tec", intent.getStringExtra("categoryId"))

        // The intent that CategoriesAllActivity started is reused unchanged, so the categoryId it
        // carries is the category this screen loads.
        val activity = Robolectric.buildActivity(EpisodesCategoryActivity::class.java, intent).setup().get()
        val tabs = activity.supportFragmentManager.fragments.filterIsInstance<EpisodeCategoryFragment>()
        // The two tabs are told apart by isTapTop: the tab with it false holds the recent list,
        // and the tab with it true holds the top list.
        val recent = tabs.single { !it.isTapTop }.requireView().findViewById<RecyclerView>(R.id.rvEpisodes)
        val top = tabs.single { it.isTapTop }.requireView().findViewById<RecyclerView>(R.id.rvEpisodes)
        idleUntil { recent.count() == 20 && top.count() == 10 }
        // The top tab's view made again, as a pager does, asks again and still shows ten.
        val topTab = tabs.single { it.isTapTop }
        activity.supportFragmentManager.beginTransaction().detach(topTab).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(topTab).commitNow()
        // answered is one second ahead of now, and idling until the clock passes it gives the
        // rebuilt view's request time to be answered before its rows are counted.
        val answered = System.currentTimeMillis() + 1000
        idleUntil { System.currentTimeMillis() > answered }
        assertEquals(10, topTab.requireView().findViewById<RecyclerView>(R.id.rvEpisodes).count())
        // Asking for row 19, the last row of the first page of 20, leads to the next load; the
        // list growing to 24 means that page brought 4, and after such a short page the tab's page
        // is expected to be negative.
        recent.row(19)
        idleUntil { recent.count() == 24 }
        assertTrue(tabs.single { !it.isTapTop }.page < 0)

        val row = recent.row(0)
        row.findViewById<View>(R.id.imgEpisode).performClick()
        // Tapping the image starts playback: calls must record a single "skip 0", and exactly one
        // queue of one episode is built.
        idleUntil { calls == listOf("skip 0") }
        assertEquals(1, queues.single().size)
        row.findViewById<View>(R.id.iconMore).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        // Listen later is reached through the row's more-menu dialog, while the download has its
        // own icon on the row.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnListenLater).performClick()
        row.findViewById<View>(R.id.imgDownload).performClick()
        finishDownloads()
        // The uuid comes from the queue that row 0 started, so it names the episode that both
        // server lists must then contain.
        val uuid = queues.single()[0].uuid
        idleUntil { server.list(user.username, "listenlater") == listOf(uuid) && server.list(user.username, "downloaded") == listOf(uuid) }
        // A tap on the row itself, rather than on one of its icons, opens EpisodeActivity.
        row.performClick()
        assertEquals(EpisodeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
