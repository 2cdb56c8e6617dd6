package com.melretra.ui.player

import android.support.v4.media.session.PlaybackStateCompat
import com.melretra.App
import com.melretra.AppTest
import com.melretra.playback.playFromHome
import com.melretra.playback.runUntil
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.player.visualizer.VisualizerView
import android.view.View
import android.widget.TextView
import com.melretra.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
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
        idleUntil { server.list(user, "like") == listOf(podcast.uuid) }
        assertEquals("1", player.text(R.id.lblLikes))
        player.click(R.id.iconDislike)
        idleUntil { server.list(user, "like").isEmpty() && server.list(user, "dislike") == listOf(podcast.uuid) }
        assertEquals("0" to "1", player.text(R.id.lblLikes) to player.text(R.id.lblDislikes))
        player.click(R.id.btnFavorite)
        idleUntil { server.list(user, "favorite") == listOf(podcast.uuid) }
        player.click(R.id.iconComments)
        val next = shadowOf(player).nextStartedActivity
        assertEquals(EpisodeActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("fromPlayer", false))
    }

    @Test
    fun speedAndVisualizerCycle() {
        val home = playFromHome().get()
        runUntil { home.mMediaController!!.playbackState?.state == PlaybackStateCompat.STATE_STOPPED }
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val exo = App.applicationContext().service!!.mPlaybackManager.mPlayback.player
        assertEquals(listOf(1.5f, 2f, 0.5f, 1f), (1..4).map { player.click(R.id.btnSpeed); exo.playbackParameters.speed })
        val type = VisualizerView::class.java.getDeclaredField("type").apply { isAccessible = true }
        assertEquals(listOf(1, 2, 0), (1..3).map { player.click(R.id.btnVisualization); type.get(player.findViewById<View>(R.id.visualizerView)) })
    }
}
