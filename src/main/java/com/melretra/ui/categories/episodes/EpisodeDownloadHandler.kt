/*
 * Download callback for the fragment's adapter: true asks the presenter to add the episode to
 * downloads, and false asks it to remove it.
 */
package com.melretra.ui.categories.episodes

import com.melretra.models.Podcast

class EpisodeDownloadHandler(private val fragment: EpisodeCategoryFragment) : (Podcast, Boolean) -> Unit {
    override fun invoke(podcast: Podcast, isDownloaded: Boolean) {
        if (isDownloaded)
            fragment.presenter.addDownloaded(podcast.uuid, "EPISODE")
        else
            fragment.presenter.removeDownloaded(podcast.uuid, "EPISODE")
    }
}
