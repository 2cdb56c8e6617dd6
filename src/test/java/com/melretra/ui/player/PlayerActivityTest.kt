/*
 * Tests PlayerActivity over an episode that has played to its end or is loaded paused. Like,
 * dislike and favourite must show up in the server's per-user lists. Speed taps are read back from
 * the ExoPlayer's playbackParameters, and visualizer taps from the view's private type field. In
 * bars mode, the drawn pixels must show the bar colour. Other tests check that a destroyed
 * player's seek bar stops following playback, that a failed download hides its progress, and how
 * the seek buttons move the position.
 */
package com.melretra.ui.player

import android.app.DownloadManager
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import com.melretra.App
import com.melretra.AppTest
import com.melretra.playback.loadPaused
import com.melretra.playback.playFromHome
import com.melretra.playback.runUntil
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.player.visualizer.VisualizerView
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.melretra.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.widget.SeekBar
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PlayerActivityTest : AppTest() {

    private fun PlayerActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun playerActions() {
        val home = playFromHome().get()
        runUntil { home.mMediaController!!.playbackState?.state == PlaybackStateCompat.STATE_STOPPED }
        val podcast = App.applicationContext().podcastPlaying!!
        val user = home.user.username
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        player.click(R.id.iconLike)
        // Liking adds only this episode to the like list and shows a count of 1.
        idleUntil { server.list(user, "like") == listOf(podcast.uuid) }
        assertEquals("1", player.text(R.id.lblLikes))
        player.click(R.id.iconDislike)
        // Disliking moves the episode from the like list to the dislike list, so the counts become
        // 0 and 1.
        idleUntil { server.list(user, "like").isEmpty() && server.list(user, "dislike") == listOf(podcast.uuid) }
        assertEquals("0" to "1", player.text(R.id.lblLikes) to player.text(R.id.lblDislikes))
        player.click(R.id.btnFavorite)
        idleUntil { server.list(user, "favorite") == listOf(podcast.uuid) }
        player.click(R.id.iconComments)
        val next = shadowOf(player).nextStartedActivity
        assertEquals(EpisodeActivity::class.java.name, next.component!!.className)
        // The comments icon opens EpisodeActivity with fromPlayer set to true.
        assertTrue(next.getBooleanExtra("fromPlayer", false))
    }

    @Test
    fun speedAndVisualizerCycle() {
        val home = playFromHome().get()
        runUntil { home.mMediaController!!.playbackState?.state == PlaybackStateCompat.STATE_STOPPED }
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val exo = App.applicationContext().service!!.mPlaybackManager.mPlayback.player
        // Each tap is followed by reading the speed: 1.5, 2, 0.5, then back to 1 after four taps.
        assertEquals(listOf(1.5f, 2f, 0.5f, 1f), (1..4).map { player.click(R.id.btnSpeed); exo.playbackParameters.speed })
        val view = player.findViewById<VisualizerView>(R.id.visualizerView)
        // type is private, so reflection reads it. Three taps give 1, 2, 0, returning to where the
        // cycle began.
        val type = VisualizerView::class.java.getDeclaredField("type").apply { isAccessible = true }
        assertEquals(listOf(1, 2, 0), (1..3).map { player.click(R.id.btnVisualization); type.get(view) })
        // Bars: the stopped episode plays again, and its audio reaches the view through the tee.
        player.click(R.id.btnVisualization)
        player.click(R.id.btnPlay)
        runUntil {
            // A fresh bitmap of the view's size is drawn on each check. createBitmap throws if the
            // view has zero width or height.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val pixels = IntArray(view.width * view.height).also { bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height) }
            pixels.any { it == Color.parseColor("#00FDF8") }
        }
    }

    @Test
    fun aClosedPlayerNoLongerFollowsPlayback() {
        val controller = loadPaused("ep-07").mMediaController!!
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        val bar = player.get().findViewById<SeekBar>(R.id.sbPlayer)
        // Set before the player is destroyed. The assert below expects 40 to survive the stop.
        bar.progress = 40
        player.pause().stop().destroy()
        App.applicationContext().service!!.mPlaybackManager.mPlayback.stop(true)
        runUntil { controller.playbackState?.state == PlaybackStateCompat.STATE_STOPPED }
        shadowOf(Looper.getMainLooper()).idle()
        // The stop's state change reaches no destroyed player, so the bar keeps 40.
        assertEquals(40, bar.progress)
    }

    @Test
    fun aFailedDownloadEndsItsProgress() {
        loadPaused("ep-07")
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        player.click(R.id.btnDownload)
        // A failed download must set frameProgress to INVISIBLE.
        finishDownloads(DownloadManager.STATUS_FAILED)
        idleUntil { player.findViewById<View>(R.id.frameProgress).visibility == View.INVISIBLE }
    }

    @Test
    fun playBackForwardAndSeekBarMoveFromTheCurrentPosition() {
        val controller = loadPaused("ep-07").mMediaController!!
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val exo = App.applicationContext().service!!.mPlaybackManager.mPlayback.player
        val bar = player.findViewById<SeekBar>(R.id.sbPlayer)
        bar.progress = 40
        // Progress 40 with the listener's stop-touch seeks to 40000 ms, so the bar counts seconds.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        // A 90 s episode: back 10 s, forward 30 s, then forward past the end is ignored.
        assertEquals(listOf(40000L, 30000L, 60000L, 60000L),
            listOf(0, R.id.btnBackward, R.id.btnForward, R.id.btnForward).map { if (it != 0) player.click(it); exo.currentPosition })
        // Ready again after the seeks. Playing goes on from 60 s to the end at once under Robolectric.
        runUntil { controller.playbackState?.state == PlaybackStateCompat.STATE_PAUSED }
        player.click(R.id.btnPlay)
        runUntil { controller.playbackState?.state == PlaybackStateCompat.STATE_STOPPED }
        // Playing from 60 s ends at the episode's full 90000 ms.
        assertEquals(90000L, controller.playbackState.position)
    }
}
