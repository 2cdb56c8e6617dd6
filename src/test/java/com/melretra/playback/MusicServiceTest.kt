/*
 * Plays episodes through MusicService, with PlaybackHost standing in for the system media session
 * service. One test taps the first home feed episode and lets it play to the end. The other test
 * posts a queue and skips within it by index. During the first test the class subscribes itself to
 * the event bus and records each PlayingPodcast event. It then checks the metadata, the final
 * position, the reproduction count on the stub server, the local listened row and the media
 * notification.
 */
package com.melretra.playback

import android.app.Notification
import android.app.NotificationManager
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
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MusicServiceTest : AppTest() {

    val events = ArrayList<PlayingPodcast>()

    @Subscribe
    fun onPlaying(event: PlayingPodcast) {
        // Stores a new PlayingPodcast per event, built from the podcast and playing flag read at
        // delivery.
        events.add(PlayingPodcast(event.podcast, event.isPlaying))
    }

    @Test
    fun playFromHomeFeed() {
        EventBus.getDefault().register(this)
        val host = playFromHome()
        val home = host.get()
        val controller = home.mMediaController!!
        // runUntil also advances the main looper's clock, so playback can reach its end and stop.
        runUntil { controller.playbackState?.state == PlaybackStateCompat.STATE_STOPPED }
        val podcast = App.applicationContext().podcastPlaying!!
        EventBus.getDefault().unregister(this)
        assertEquals(podcast.title, controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        // The final position is 5000 ms, which is the same point stored below as pauseSecond 5.
        assertEquals(5000L, controller.playbackState.position)
        // Exactly two events: one start, then one stop.
        assertEquals(listOf(true, false), events.map { it.isPlaying })
        assertEquals(podcast.uuid, events[0].podcast.uuid)
        // The server's count must be one more than the count the playing podcast carried.
        idleUntil { server.reproductions(podcast.uuid) == podcast.reproductions + 1 }
        // J16: the row of the episode, paused at the end.
        val row = Realm.getDefaultInstance().where(ListenedMinutes::class.java).equalTo("uuid", podcast.uuid).findFirst()!!
        assertEquals(5, row.pauseSecond)
        // The media notification shown while it played stays until the app leaves.
        val notifications = shadowOf(home.getSystemService(NotificationManager::class.java))
        assertEquals(podcast.title, notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        // Destroying the activity controller ends the screen, and the notification count must then
        // drop to 0.
        host.destroy()
        assertEquals(0, notifications.size())
    }

    @Test
    fun skipToQueueItemPlaysThatItemOfTheLastList() {
        signIn()
        val service = PlaybackHost.start()
        val controller = MediaControllerCompat(RuntimeEnvironment.getApplication(), service.mSessionToken)
        // Registering the controller lets PlaybackHost forward the session's metadata changes to
        // it.
        PlaybackHost.controllers.add(controller)
        val episodes = ServiceGenerator.getInstance().getAllEpisodes(0, 3, "TITLE", "ASC").blockingFirst()
        EventBus.getDefault().post(PublishMediaLoadEvent(episodes))
        // Index 2 is the last of the three episodes fetched with size 3.
        controller.transportControls.skipToQueueItem(2)
        idleUntil { controller.metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == episodes[2].uuid }
        assertEquals(episodes[2].uuid, App.applicationContext().podcastPlaying!!.uuid)
        // Past the end of the queue: nothing changes.
        controller.transportControls.skipToQueueItem(3)
        // idleUntil with true runs the pending work once; index 3 is one past the end of the
        // queue, so the playing episode must stay the same.
        idleUntil { true }
        assertEquals(episodes[2].uuid, App.applicationContext().podcastPlaying!!.uuid)
    }
}
