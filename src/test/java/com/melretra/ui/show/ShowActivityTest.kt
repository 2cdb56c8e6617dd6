/*
 * Drives ShowActivity for a show fetched from the test server: the favorite and subscribe buttons,
 * play from a row, the episode menu and download, like and dislike counts, the look of rows for a
 * subscribed show, and paging of the episode list. The Config qualifier gives a 360 by 1200 dp
 * screen so the header and the list fit together. open puts the whole Show object in the intent as
 * the "show" extra and waits for the first rows. Server-side effects are checked through
 * server.list inside idleUntil, since they land after the click returns.
 */
package com.melretra.ui.show

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melretra.R
import com.melretra.models.SubscriptionsShows
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.ScreenTest
import com.melretra.ui.episode.EpisodeActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** J20: the show page with its header actions and its episodes tab (on a screen tall enough for header and list). */
@Config(qualifiers = "w360dp-h1200dp")
class ShowActivityTest : ScreenTest() {

    /**
     * Blocks on getShow so the activity starts with a complete Show rather than an id.
     */
    private fun open(uuid: String): ShowActivity {
        val show = ServiceGenerator.getInstance().getShow(uuid).blockingFirst()
        val activity = Robolectric.buildActivity(ShowActivity::class.java, Intent().putExtra("show", show)).setup().get()
        // Waits for at least one row, so tests may read the first page right away.
        idleUntil { activity.episodes().count() > 0 }
        return activity
    }

    private fun ShowActivity.episodes() = findViewById<RecyclerView>(R.id.rvEpisodes)
    private fun ShowActivity.label(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showPageFavoritesSubscribesPlaysAndOpens() {
        val user = signIn()
        // Starts recording before the screen opens, so the play tap below shows up in calls and
        // queues.
        recordPlays()
        val activity = open("show-1")
        assertEquals("Código Abierto", activity.label(R.id.lblTitleShow))
        // Twenty rows make up the first page.
        assertEquals(20, activity.episodes().count())

        activity.findViewById<android.view.View>(R.id.iconFavorite).performClick()
        activity.findViewById<android.view.View>(R.id.iconSubscribe).performClick()
        assertEquals("Suscrito", activity.label(R.id.lblSubscribe))
        assertEquals("Te suscribiste a Código Abierto", snackbar(activity.window.decorView))

        // Playing the second row queues the whole page of 20 and sends a single "skip 1", the
        // index of the tapped row in that queue.
        activity.episodes().row(1).findViewById<android.view.View>(R.id.iconPlay).performClick()
        idleUntil { calls.isNotEmpty() }
        assertEquals(20, queues.single().size)
        assertEquals(listOf("skip 1"), calls)

        val episode = activity.episodes().row(0)
        episode.findViewById<android.view.View>(R.id.iconMenu).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        // The episode menu opens as a dialog; its favorite button favorites that episode.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnAddFavorite).performClick()
        episode.findViewById<android.view.View>(R.id.iconDownload).performClick()
        finishDownloads()
        // All four lists are awaited together because the calls may finish in any order; the
        // untyped favorite and downloaded lists must each hold exactly one entry.
        idleUntil {
            server.list(user.username, "favorite", "SHOW") == listOf("show-1") &&
                server.list(user.username, "subscribed", "SHOW") == listOf("show-1") &&
                server.list(user.username, "favorite").size == 1 && server.list(user.username, "downloaded").size == 1
        }
        episode.performClick()
        assertEquals(EpisodeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun likeAndDislikeMoveTheCountsByOne() {
        val user = signIn()
        val activity = open("show-4")
        // Counts are taken at the start, so each check is relative to whatever the server returned
        // for this show.
        val likes = activity.label(R.id.lblLikes).toInt()
        val dislikes = activity.label(R.id.lblDislikes).toInt()
        // tap checks the labels at once, then waits for the server's like and dislike lists to
        // match.
        fun tap(id: Int, l: Int, d: Int, liked: List<String>, disliked: List<String>) {
            activity.findViewById<android.view.View>(id).performClick()
            assertEquals("${likes + l}/${dislikes + d}", activity.label(R.id.lblLikes) + "/" + activity.label(R.id.lblDislikes))
            idleUntil { server.list(user.username, "like", "SHOW") == liked && server.list(user.username, "dislike", "SHOW") == disliked }
        }
        val show = listOf("show-4")
        // Worked example from 10 likes and 3 dislikes: like gives 11/3; dislike moves the vote,
        // 10/4; dislike again removes it, 10/3; like gives 11/3; like again removes it, 10/3.
        tap(R.id.iconLike, 1, 0, show, emptyList())
        tap(R.id.iconDislike, 0, 1, emptyList(), show)
        tap(R.id.iconDislike, 0, 0, emptyList(), emptyList())
        tap(R.id.iconLike, 1, 0, show, emptyList())
        tap(R.id.iconLike, 0, 0, emptyList(), emptyList())
    }

    @Test
    fun subscribedShowMarksUnheardEpisodesAndUnsubscribes() {
        val user = signIn()
        // The subscription is stored both on the server and in Realm, so the screen opens as
        // subscribed.
        ServiceGenerator.getInstance().subscribe("show-1", "SHOW").blockingAwait()
        Realm.getDefaultInstance().executeTransaction { it.createObject(SubscriptionsShows::class.java).uuid = "show-1" }
        val activity = open("show-1")
        // The first row must become fully opaque, while row 19 stays at 0.6 alpha.
        idleUntil { activity.episodes().row(0).alpha == 1.0f }
        assertEquals(0.6f, activity.episodes().row(19).alpha)
        assertEquals("Suscrito", activity.label(R.id.lblSubscribe))

        // Unsubscribing flips the label and shows the snackbar at once; the server list empties
        // later.
        activity.findViewById<android.view.View>(R.id.iconSubscribe).performClick()
        assertEquals("Suscribirse", activity.label(R.id.lblSubscribe))
        assertEquals("Cancelaste tu suscripción a Código Abierto", snackbar(activity.window.decorView))
        idleUntil { server.list(user.username, "subscribed", "SHOW").isEmpty() }
    }

    @Test
    fun episodesArePagedToTheEnd() {
        signIn()
        val activity = open("show-1")
        // Reaching row 19, the last of the first page, loads the next page, which brings the total
        // to 22.
        activity.episodes().row(19)
        idleUntil { activity.episodes().count() == 22 }
        activity.episodes().row(21)
        // Reaching the last row and idling must not add rows, and the fragment's page then becomes
        // negative, marking the end.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(22, activity.episodes().count())
        assertTrue(activity.supportFragmentManager.fragments.filterIsInstance<com.melretra.ui.show.episodes.EpisodesListFragment>().single().page < 0)
    }
}
