/*
 * Wraps one ExoPlayer in the Playback interface. play() chooses between a decrypting local file
 * source and a streamed URL, prepares it and sets playWhenReady, while the player listener maps
 * ExoPlayer states onto PlaybackStateCompat values and reports them through the single Callback.
 * The state field is the shared record read by isPlaying, play() and the callback. The player is
 * built with a renderer factory that is given this object as its AudioBufferSink, so buffers reach
 * handleBuffer and from there the visualizer view and visualizer callback. Nothing is reported
 * until setCallback has been called.
 */
package com.melretra.playback

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.TeeAudioProcessor
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.melretra.models.DownloadedPodcasts
import com.melretra.models.Podcast
import com.melretra.ui.player.visualizer.RendererFactory
import com.melretra.ui.player.visualizer.VisualizerView
import com.melretra.utils.Encrypt.EncryptedFileDataSourceFactory
import com.melretra.utils.isPodcastDownloaded
import io.realm.Realm
import java.io.File
import java.nio.ByteBuffer

/**
 * Playback over ExoPlayer. States are PlaybackStateCompat ones; a downloaded episode plays from
 * its encrypted file, any other streams from its audioFile URL.
 */
class ExoPlayback(private val context: Context) : Playback, TeeAudioProcessor.AudioBufferSink {

    /**
     * The renderer factory receives this instance, which is the sink whose handleBuffer is handed
     * the audio buffers.
     */
    private val exoPlayer: SimpleExoPlayer = SimpleExoPlayer.Builder(context, RendererFactory(context, this)).build()
    private var callback: Playback.Callback? = null
    private var visualizerCallback: Playback.VisualizerCallback? = null
    private var visualizerView: VisualizerView? = null

    override var state: Int = PlaybackStateCompat.STATE_NONE
    override val isConnected: Boolean = true
    /**
     * A paused player gives false even in STATE_BUFFERING, because pause() clears playWhenReady.
     */
    override val isPlaying: Boolean
        get() = exoPlayer.playWhenReady && (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING)
    override val currentStreamPosition: Long
        get() = exoPlayer.currentPosition
    /**
     * Holds the uuid of the episode last loaded by play(), which compares the next item against it
     * to decide whether to rebuild the source.
     */
    override var currentMediaId: String = ""
    override val player: Player
        get() = exoPlayer
    override val duration: Long
        get() = exoPlayer.duration
    override val currentPosition: Long
        get() = exoPlayer.currentPosition

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // IDLE only follows stop() or an error, which report their own state.
                when (playbackState) {
                    Player.STATE_BUFFERING -> changeState(PlaybackStateCompat.STATE_BUFFERING)
                    // READY becomes playing or paused from playWhenReady, so a pause() that only
                    // clears that flag arrives here as STATE_PAUSED.
                    Player.STATE_READY -> changeState(if (playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
                    // Ending sets STOPPED without onPlaybackStatusChanged; onCompletion alone
                    // tells the callback, and the STOPPED state makes a later play() of the same
                    // uuid reload it.
                    Player.STATE_ENDED -> {
                        state = PlaybackStateCompat.STATE_STOPPED
                        callback?.onCompletion()
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                state = PlaybackStateCompat.STATE_ERROR
                // The message falls back to toString() when the exception has none.
                callback?.onError(error.message ?: error.toString())
            }
        })
    }

    private fun changeState(newState: Int) {
        state = newState
        callback?.onPlaybackStatusChanged(state)
    }

    override fun start() {
    }

    /**
     * MusicService.onDestroy passes false, so no state is published on a session that is being
     * released.
     */
    override fun stop(notifyListeners: Boolean) {
        // Listeners hear of it before the player stops, while the position is still the one played.
        state = PlaybackStateCompat.STATE_STOPPED
        if (notifyListeners) callback?.onPlaybackStatusChanged(state)
        exoPlayer.stop()
        exoPlayer.playWhenReady = false
    }

    /** Positions are read live from the player, so there is nothing to keep. */
    override fun updateLastKnownStreamPosition() {
    }

    /** The same episode, not yet stopped, resumes; any other is loaded from the start. */
    override fun play(item: Podcast) {
        // For example, replaying an episode that reached its end rebuilds its source, since
        // STATE_ENDED left the state STOPPED.
        if (item.uuid != currentMediaId || state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_ERROR) {
            currentMediaId = item.uuid
            val downloaded = Realm.getDefaultInstance().where(DownloadedPodcasts::class.java).equalTo("uuid", item.uuid).findFirst()
            // Both the Realm row and isPodcastDownloaded must agree before the local file is used;
            // otherwise the episode streams.
            val source = if (downloaded != null && isPodcastDownloaded(item.uuid, context)) {
                // The file is named by the uuid inside the podcasts directory and is read through
                // the decrypting factory wrapping a FileDataSource.
                ProgressiveMediaSource.Factory(EncryptedFileDataSourceFactory(FileDataSource()))
                        .createMediaSource(Uri.fromFile(File(context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), item.uuid)))
            } else {
                ProgressiveMediaSource.Factory(DefaultDataSourceFactory(context, "PIA")).createMediaSource(Uri.parse(item.audioFile))
            }
            exoPlayer.setMediaSource(source)
            exoPlayer.prepare()
        }
        // Runs in both branches, so a paused episode with the same uuid resumes from its current
        // position.
        exoPlayer.playWhenReady = true
    }

    override fun pause() {
        exoPlayer.playWhenReady = false
    }

    /** The state is reported again so the session's position follows the seek. */
    override fun seekTo(position: Long) {
        exoPlayer.seekTo(position)
        callback?.onPlaybackStatusChanged(state)
    }

    override fun setVisualizerCallback(visualizerCallback: Playback.VisualizerCallback) {
        this.visualizerCallback = visualizerCallback
    }

    override fun setCallback(callback: Playback.Callback) {
        this.callback = callback
    }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        exoPlayer.setPlaybackParameters(playbackParameters)
    }

    override fun setAudioDataListener(view: VisualizerView) {
        visualizerView = view
    }

    override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
    }

    /** Runs on the playback thread with each buffer the tee sees. */
    override fun handleBuffer(buffer: ByteBuffer) {
        // The bytes are copied through a duplicate, which has its own position, so the buffer's
        // position is left as it was for the visualizer callback; the copy is then posted to the
        // view's UI thread.
        visualizerView?.let { view ->
            val bytes = ByteArray(buffer.remaining())
            buffer.duplicate().get(bytes)
            view.post { view.updateVisualizer(bytes) }
        }
        visualizerCallback?.onHandleBuffer(buffer)
    }
}
