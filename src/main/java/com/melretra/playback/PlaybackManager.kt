package com.melretra.playback

/**
 * Owns the Playback and hands each of its callbacks to the service, which publishes the state on
 * its media session.
 */
class PlaybackManager(private val service: MusicService, val mPlayback: Playback) : Playback.Callback {

    init {
        mPlayback.setCallback(this)
    }

    override fun onCompletion() = service.updatePlaybackState()

    override fun onPlaybackStatusChanged(state: Int) = service.updatePlaybackState()

    override fun onError(error: String) = service.updatePlaybackState(error)
}
