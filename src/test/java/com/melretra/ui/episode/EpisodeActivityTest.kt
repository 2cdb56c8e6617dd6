/*
 * Opens EpisodeActivity with the episodeUuid extra and checks the page against the server lists.
 * open builds the activity and waits for its episode to load. label and tap read and click views
 * by id, and downloads counts the DownloadedPodcasts rows in the default Realm. One test plays and
 * pauses, adds to favorites and listen later, downloads and removes the download, and opens the
 * share dialog. Another hands a page to stopAfterLeaving, and a third walks the like and dislike
 * toggles while checking the counts and the server lists.
 */
package com.melretra.ui.episode

import android.content.Intent
import android.media.session.PlaybackState
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.View
import android.widget.TextView
import com.melretra.R
import com.melretra.models.DownloadedPodcasts
import com.melretra.ui.ScreenTest
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController

/** J22: the episode page opened by uuid, with its actions and tabs. */
class EpisodeActivityTest : ScreenTest() {

    private fun open(uuid: String): EpisodeActivity {
        val activity = Robolectric.buildActivity(EpisodeActivity::class.java, Intent().putExtra("episodeUuid", uuid)).setup().get()
        idleUntil { activity.episode != null }
        return activity
    }

    private fun EpisodeActivity.label(id: Int) = findViewById<TextView>(id).text.toString()
    private fun EpisodeActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun downloads() = Realm.getDefaultInstance().where(DownloadedPodcasts::class.java).findAll().size

    @Test
    fun episodePagePlaysKeepsSharesAndDownloads() {
        val user = signIn()
        recordPlays()
        val activity = open("ep-02")
        assertEquals("Pruebas automáticas", activity.label(R.id.lblTitleEpisode))
        assertEquals("Código Abierto", activity.label(R.id.lblTitleShow))
        // The about text is filled later than the titles, so it is awaited and read through ?. in
        // case the view does not exist yet.
        idleUntil { activity.findViewById<TextView>(R.id.lblAbout)?.text == "Episodio 2 de Código Abierto: pruebas automáticas." }

        // A controller without the session's own binder reads the state Robolectric's controller is given.
        activity.mMediaController = MediaControllerCompat(activity, MediaSessionCompat.Token.fromToken(activity.mMediaController!!.sessionToken.token))
        activity.tap(R.id.iconPlay)
        // With no playback state set, the first tap starts playback: a single "skip 0" call and
        // one queue that holds only ep-02.
        idleUntil { calls == listOf("skip 0") }
        assertEquals(listOf("ep-02"), queues.single().map { it.uuid })
        // Setting STATE_PLAYING on the shadow of the underlying framework controller makes the
        // second tap a pause; the queue count staying at 1 shows that no new queue was built.
        Shadow.extract<ShadowMediaController>(activity.mMediaController!!.mediaController)
            .setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        activity.tap(R.id.iconPlay)
        idleUntil { calls.size == 2 }
        assertEquals(listOf("skip 0", "pause"), calls)
        assertEquals(1, queues.size)

        activity.tap(R.id.iconFavorite)
        // The snackbar shows right after the tap, while the server lists are awaited only further
        // down.
        assertEquals("Pruebas automáticas se agregó a favoritos", snackbar(activity.window.decorView))
        activity.tap(R.id.iconListenLater)
        activity.tap(R.id.iconDownload)
        // The Realm download row exists right after the tap and before finishDownloads runs; the
        // server's downloaded list is awaited afterwards.
        assertEquals(1, downloads())
        finishDownloads()
        idleUntil {
            server.list(user.username, "favorite") == listOf("ep-02") && server.list(user.username, "listenlater") == listOf("ep-02") &&
                server.list(user.username, "downloaded") == listOf("ep-02")
        }
        // On a downloaded episode, tapping the progress frame removes the Realm row at once and
        // then the server's downloaded entry.
        activity.tap(R.id.frameProgress)
        assertEquals(0, downloads())
        idleUntil { server.list(user.username, "downloaded").isEmpty() }

        activity.tap(R.id.iconShare)
        // executePendingTransactions commits the share dialog's transaction, so the dialog can be
        // found by its tag straight away.
        activity.supportFragmentManager.executePendingTransactions()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("ActionBottomDialog"))
    }

    @Test
    fun aPageLeftNoLongerFollowsPlayback() {
        signIn()
        stopAfterLeaving {
            Robolectric.buildActivity(EpisodeActivity::class.java, Intent().putExtra("episodeUuid", "ep-02")).setup()
                .also { page -> idleUntil { page.get().episode != null } }
        }
    }

    @Test
    fun likeAndDislikeMoveTheCountsByOne() {
        val user = signIn()
        val activity = open("ep-05")
        // The starting counts are read from the labels and used as the baseline, so the test does
        // not depend on the values the server starts with.
        val likes = activity.label(R.id.lblLikes).toInt()
        val dislikes = activity.label(R.id.lblDislikes).toInt()
        // Each step taps one icon, then checks both labels against the baseline plus the given
        // offsets and waits for the server's like and dislike lists to match.
        fun tap(id: Int, l: Int, d: Int, liked: List<String>, disliked: List<String>) {
            activity.tap(id)
            assertEquals("${likes + l}/${dislikes + d}", activity.label(R.id.lblLikes) + "/" + activity.label(R.id.lblDislikes))
            idleUntil { server.list(user.username, "like") == liked && server.list(user.username, "dislike") == disliked }
        }
        val episode = listOf("ep-05")
        // Dislike and then like moves the vote (likes +1, dislikes back to the baseline), a second
        // like clears it, and repeated dislikes switch it on, off and on again.
        tap(R.id.iconDislike, 0, 1, emptyList(), episode)
        tap(R.id.iconLike, 1, 0, episode, emptyList())
        tap(R.id.iconLike, 0, 0, emptyList(), emptyList())
        tap(R.id.iconDislike, 0, 1, emptyList(), episode)
        tap(R.id.iconDislike, 0, 0, emptyList(), emptyList())
        tap(R.id.iconDislike, 0, 1, emptyList(), episode)
    }
}
