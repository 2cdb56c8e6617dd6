/*
 * Checks the mini player in frameBottomPlayer. After playFromHome plays an episode to its end, the
 * frame is visible with podcastPlaying's title and author, and tapping its first child starts
 * PlayerActivity. The second test sets podcastPlaying without starting playback, opens
 * CategoriesAllActivity, and expects the same two fields.
 */
package com.melretra.ui.player

import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melretra.App
import com.melretra.AppTest
import com.melretra.R
import com.melretra.playback.playFromHome
import com.melretra.playback.runUntil
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.categories.CategoriesAllActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BottomPlayerFragmentTest : AppTest() {

    @Test
    fun miniPlayerFollowsPlaybackAndOpensThePlayer() {
        val home = playFromHome().get()
        val frame = home.findViewById<ViewGroup>(R.id.frameBottomPlayer)
        // The checks run only after playback reaches STOPPED, so the frame must stay filled after
        // the episode ends.
        runUntil { home.mMediaController!!.playbackState?.state == PlaybackStateCompat.STATE_STOPPED }
        val podcast = App.applicationContext().podcastPlaying!!
        assertEquals(View.VISIBLE, frame.visibility)
        assertEquals(podcast.title, frame.findViewById<TextView>(R.id.lblTitle).text.toString())
        assertEquals(podcast.author, frame.findViewById<TextView>(R.id.lblSubtitle).text.toString())
        frame.getChildAt(0).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun miniPlayerWithoutServiceShowsTheEpisode() {
        signIn()
        // Takes the first episode of page 0 with size 1. [0] throws if the server returns none.
        val podcast = ServiceGenerator.getInstance().getAllEpisodes(0, 1).blockingFirst()[0]
        App.applicationContext().podcastPlaying = podcast
        // No service is started here, so the fields must come from podcastPlaying alone.
        val activity = Robolectric.buildActivity(CategoriesAllActivity::class.java).setup().get()
        idleUntil { true }
        assertEquals(podcast.title, activity.findViewById<TextView>(R.id.lblTitle).text.toString())
        assertEquals(podcast.author, activity.findViewById<TextView>(R.id.lblSubtitle).text.toString())
    }
}
