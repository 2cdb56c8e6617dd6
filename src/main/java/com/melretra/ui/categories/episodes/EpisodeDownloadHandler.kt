package com.melretra.ui.categories.episodes

import com.melretra.models.Podcast

/**
 * A checked toggle adds the episode to downloads and an unchecked one removes it, both sent with
 * the type "EPISODE".
 */
class EpisodeDownloadHandler(private val fragment: EpisodeCategoryFragment) : Function2<Podcast, Boolean, Unit> {
    override fun invoke(p1: Podcast, isDownloaded: Boolean) {
        if (isDownloaded)
            fragment.presenter.addDownloaded(p1.uuid, "EPISODE")
        else
            fragment.presenter.removeDownloaded(p1.uuid, "EPISODE")
    }
}
