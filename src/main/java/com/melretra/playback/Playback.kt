package com.melretra.playback

import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.melretra.models.Podcast
import com.melretra.ui.player.visualizer.VisualizerView
import java.nio.ByteBuffer

interface Playback {
    var state: Int
    val isConnected: Boolean
    val isPlaying: Boolean
    val currentStreamPosition: Long
    var currentMediaId: String
    /**
     * Exposes the underlying ExoPlayer Player, so callers can act on it directly without going
     * through this interface.
     */
    val player: Player
    val duration: Long

    val currentPosition: Long

    fun start()

    /**
     * Stop the current playback
     * @param notifyListeners whether the callback set by setCallback should be notified.
     */
    fun stop(notifyListeners: Boolean)

    fun updateLastKnownStreamPosition()

    fun play(item: Podcast)

    fun pause()

    fun seekTo(position: Long)

    fun setVisualizerCallback(visualizerCallback: VisualizerCallback)

    fun setCallback(callback: Callback)


    /**
     * Takes ExoPlayer's PlaybackParameters, which hold playback speed and pitch.
     */
    fun setPlaybackParameters(playbackParameters: PlaybackParameters)

    fun setAudioDataListener(view: VisualizerView)

    /**
     * Callback for VisualizerView
     */
    interface VisualizerCallback {
        // The buffer is nullable, so implementations must handle a call that carries no audio
        // data.
        fun onHandleBuffer(buffer: ByteBuffer?)
    }

    interface Callback {
        /**
         * On current music completed.
         */
        fun onCompletion()

        /**
         * on Playback status changed
         * Implementations can use this callback to update
         * playback state on the media sessions.
         */
        fun onPlaybackStatusChanged(state: Int)

        /**
         * @param error to be added to the PlaybackState
         */
        fun onError(error: String)
    }
}
