/*
 * Runs playback behind a MediaSessionCompat with a PlaybackManager over an ExoPlayback. Session
 * callbacks call play() or the Playback directly; the Playback reports changes through
 * PlaybackManager to updatePlaybackState, which publishes the session state and feeds setPlaying.
 * Each change of the playing flag counts listened seconds in the ListenedMinutes row and sends
 * them, posts PlayingPodcast on EventBus, and starts foreground or leaves it. The queue arrives by
 * EventBus as PublishMediaLoadEvent, and current is the episode the session metadata describes.
 * Clients bind through LocalBinder to reach the service itself.
 */
package com.melretra.playback

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import com.melretra.App
import com.melretra.R
import com.melretra.models.ListenedMinutes
import com.melretra.models.MinutesNotSaved
import com.melretra.models.Podcast
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.search.PlayingPodcast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import kotlin.math.roundToInt

/**
 * Plays podcasts behind a media session: skipToQueueItem picks from the list of the last
 * PublishMediaLoadEvent, and every state change is published on the session.
 */
class MusicService : Service() {

    private val CHANNEL_ID = "player"
    private val NOTIFICATION_ID = 1

    /**
     * Set in onCreate; reading it earlier throws.
     */
    lateinit var mSessionToken: MediaSessionCompat.Token
    lateinit var mPlaybackManager: PlaybackManager
    private lateinit var mSession: MediaSessionCompat
    private val mBinder = LocalBinder()
    /**
     * Replaced whole by each PublishMediaLoadEvent; onSkipToQueueItem indexes into it.
     */
    private var queue = ArrayList<Podcast>()
    private var current: Podcast? = null
    /**
     * The last value given to setPlaying, so repeated reports of the same state do no counting and
     * post no event.
     */
    private var playing = false

    inner class LocalBinder : Binder() {
        fun getService(): MusicService = this@MusicService
    }

    override fun onCreate() {
        super.onCreate()
        // The session exists before PlaybackManager is built, because that constructor registers
        // the callback that calls updatePlaybackState on mSession.
        mSession = MediaSessionCompat(this, "MusicService")
        mSession.setCallback(mSessionCallback)
        mSession.isActive = true
        mSessionToken = mSession.sessionToken
        mPlaybackManager = PlaybackManager(this, ExoPlayback(this))
        // Registration lets onMediaLoad receive queues; onDestroy unregisters first.
        EventBus.getDefault().register(this)
    }

    override fun onBind(intent: Intent): IBinder = mBinder

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // The Playback is stopped silently, then the player released, then the session.
        mPlaybackManager.mPlayback.stop(false)
        mPlaybackManager.mPlayback.player.release()
        mSession.release()
        super.onDestroy()
    }

    @Subscribe
    fun onMediaLoad(event: PublishMediaLoadEvent) {
        queue = event.mediaList
    }

    private val mSessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            // Does nothing before any episode has been played.
            current?.let { play(it) }
        }

        override fun onPause() {
            mPlaybackManager.mPlayback.pause()
        }

        override fun onSkipToQueueItem(id: Long) {
            // getOrNull makes an out-of-range index do nothing, for example 5 in a queue of 3.
            queue.getOrNull(id.toInt())?.let { play(it) }
        }

        override fun onSeekTo(pos: Long) {
            mPlaybackManager.mPlayback.seekTo(pos)
        }
    }

    /**
     * A new or stopped episode ends the count of the previous one, is counted as a reproduction
     * and becomes the session's metadata.
     */
    private fun play(podcast: Podcast) {
        if (podcast.uuid != current?.uuid || mPlaybackManager.mPlayback.state == PlaybackStateCompat.STATE_STOPPED) {
            // The previous episode's seconds are closed under its own uuid before current changes.
            current?.let { setPlaying(it, false) }
            current = podcast
            // The result and any error of this call are ignored.
            ServiceGenerator.getInstance().playEpisode(podcast.uuid).subscribeOn(Schedulers.io()).subscribe({}, {})
            mSession.setMetadata(MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, podcast.uuid)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, podcast.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, podcast.author)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, podcast.avatar)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, podcast.duration * 1000L)
                    .build())
        }
        // Set on every call, a resume included.
        App.applicationContext().podcastPlaying = podcast
        mPlaybackManager.mPlayback.play(podcast)
    }

    /** Publishes the playback's state, with its position and speed, on the session. */
    fun updatePlaybackState(error: String? = null) {
        val playback = mPlaybackManager.mPlayback
        val builder = PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO or
                        PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM)
                .setState(playback.state, playback.currentStreamPosition, playback.player.playbackParameters.speed)
        error?.let { builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, it) }
        mSession.setPlaybackState(builder.build())
        // Buffering keeps whatever came before it.
        val podcast = current ?: return
        when (playback.state) {
            PlaybackStateCompat.STATE_PLAYING -> setPlaying(podcast, true)
            PlaybackStateCompat.STATE_BUFFERING -> {}
            else -> setPlaying(podcast, false)
        }
    }

    /**
     * On each change between playing and not: counts the minutes, tells EventBus subscribers and
     * shows or releases the notification.
     */
    private fun setPlaying(podcast: Podcast, isPlaying: Boolean) {
        if (playing == isPlaying) return
        playing = isPlaying
        podcast.isPlaying = isPlaying
        countMinutes(podcast, isPlaying)
        EventBus.getDefault().post(PlayingPodcast(podcast, isPlaying))
        // stopForeground(false) leaves the notification shown; only onDeletePlayerNotification
        // removes it.
        if (isPlaying) showNotification(podcast) else stopForeground(false)
    }

    /**
     * The ListenedMinutes row of the episode marks where listening began (initSecond) and ended
     * (pauseSecond). The seconds between them are sent as minutes, kept as MinutesNotSaved if the
     * send fails, and both marks move to the current second.
     */
    private fun countMinutes(podcast: Podcast, isPlaying: Boolean) {
        // The millisecond position is truncated to whole seconds: 125900 gives 125.
        val second = (mPlaybackManager.mPlayback.currentPosition / 1000).toInt()
        // Trace: starting at 30 creates the row with both marks at 30 and sends nothing; pausing
        // at 95 sets pauseSecond to 95, sends 65 seconds as 65/60.0 minutes and moves both marks
        // to 95. A start leaves pauseSecond equal to initSecond, so it only moves the marks, for
        // example after a seek.
        Realm.getDefaultInstance().executeTransaction { realm ->
            val row = realm.where(ListenedMinutes::class.java).equalTo("uuid", podcast.uuid).findFirst()
                    ?: realm.createObject(ListenedMinutes::class.java).apply {
                        uuid = podcast.uuid
                        uuidShow = podcast.show.uuid
                        initSecond = second
                        pauseSecond = second
                    }
            if (!isPlaying) row.pauseSecond = second
            val seconds = row.pauseSecond - row.initSecond
            // Seconds of zero or fewer, as after seeking backwards, send nothing.
            if (seconds > 0) sendMinutes(row.uuid, row.uuidShow, seconds)
            row.initSecond = second
            row.pauseSecond = second
        }
    }

    private fun sendMinutes(uuid: String, uuidShow: String, seconds: Int) {
        ServiceGenerator.getInstance()
                .accumulations(uuid, uuidShow, seconds / 60.0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {
                    Realm.getDefaultInstance().executeTransaction { realm ->
                        realm.createObject(MinutesNotSaved::class.java).apply {
                            this.uuid = uuid
                            this.uuidShow = uuidShow
                            // The stored fallback is rounded to whole minutes: 65 seconds gives 1
                            // and 20 seconds gives 0.
                            minutes = (seconds / 60.0).roundToInt()
                        }
                    }
                })
    }

    private fun showNotification(podcast: Podcast) {
        // Creating a channel with an id that already exists leaves that channel in place, so this
        // runs on every show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo3)
                .setContentTitle(podcast.title)
                .setContentText(podcast.author)
                .build()
        // Reusing the same id replaces the notification shown for the previous episode.
        startForeground(NOTIFICATION_ID, notification)
    }

    /** Removes the notification shown while playing. */
    fun onDeletePlayerNotification() {
        stopForeground(true)
    }
}
