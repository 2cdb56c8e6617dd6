/*
 * Toggles playback of one episode through the host EpisodesCategoryActivity's media controller. A
 * playing episode is paused; otherwise it is published as a one-item list to load, and playback
 * jumps to queue index 0.
 */
package com.melretra.ui.categories.episodes

import com.melretra.models.Podcast
import com.melretra.playback.PublishMediaLoadEvent
import org.greenrobot.eventbus.EventBus

class EpisodePlayHandler(private val fragment: EpisodeCategoryFragment) : (Podcast) -> Unit {
    override fun invoke(podcast: Podcast) {
        val transportControls =
                (fragment.activity as EpisodesCategoryActivity).mMediaController?.transportControls
        when (podcast.isPlaying) {
            true -> transportControls?.pause()
            false -> {
                EventBus.getDefault().post(PublishMediaLoadEvent(arrayListOf(podcast)))
                transportControls?.skipToQueueItem(0L)
            }
        }
    }
}
