package com.melretra.playback

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.melretra.App
import com.melretra.AppTest
import com.melretra.models.ListenedMinutes
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.search.PlayingPodcast
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class MusicServiceTest : AppTest() {

    val events = ArrayList<PlayingPodcast>()

    @Subscribe
    fun onPlaying(event: PlayingPodcast) {
        events.add(PlayingPodcast(event.podcast, event.isPlaying))
    }

    @Test
    fun playFromHomeFeed() {
        EventBus.getDefault().register(this)
        val home = playFromHome().get()
        val controller = home.mMediaController!!
        runUntil { controller.playbackState?.state == PlaybackStateCompat.STATE_STOPPED }
        val podcast = App.applicationContext().podcastPlaying!!
        EventBus.getDefault().unregister(this)
        assertEquals(podcast.title, controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals(5000L, controller.playbackState.position)
        assertEquals(listOf(true, false), events.map { it.isPlaying })
        assertEquals(podcast.uuid, events[0].podcast.uuid)
        idleUntil { server.reproductions(podcast.uuid) == podcast.reproductions + 1 }
        // J16: the row of the episode, paused at the end.
        val row = Realm.getDefaultInstance().where(ListenedMinutes::class.java).equalTo("uuid", podcast.uuid).findFirst()!!
        assertEquals(5, row.pauseSecond)
    }

    @Test
    fun skipToQueueItemPlaysThatItemOfTheLastList() {
        signIn()
        val service = PlaybackHost.start()
        val controller = MediaControllerCompat(RuntimeEnvironment.getApplication(), service.mSessionToken)
        PlaybackHost.controllers.add(controller)
        val episodes = ServiceGenerator.getInstance().getAllEpisodes(0, 3, "TITLE", "ASC").blockingFirst()
        EventBus.getDefault().post(PublishMediaLoadEvent(episodes))
        controller.transportControls.skipToQueueItem(2)
        // Buffering and playing may come within one step of the clock.
        runUntil { controller.playbackState?.state in listOf(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING) }
        assertEquals(episodes[2].uuid, controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
        controller.transportControls.skipToQueueItem(3)
        idleUntil { true }
        assertEquals(episodes[2].uuid, App.applicationContext().podcastPlaying!!.uuid)
        assertTrue(service.mPlaybackManager.mPlayback.isPlaying)
    }
}
