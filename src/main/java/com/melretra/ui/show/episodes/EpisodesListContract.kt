/*
 * Declares the contract between the episode-list screen and its presenter. The view asks for pages
 * of a show's episodes and for its unlistened episodes, and reports favorite, listen-later and
 * download changes and playback. The presenter answers through responseEpisodes and
 * responseEpisodesUnlistened.
 */
package com.melretra.ui.show.episodes

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.Podcast

class EpisodesListContract {
    interface Presenter : BasePresenter {
        fun getEpisodes(show: String, page: Int, size: Int)

        fun addFavorite(contentId: String, contentType: String)
        fun removeFavorite(contentId: String, contentType: String)

        fun addListenerLater(contentId: String, contentType: String)
        fun removeListenerLater(contentId: String, contentType: String)

        fun addDownloaded(contentId: String, contentType: String)
        fun removeDownloaded(contentId: String, contentType: String)

        fun playEpisode(episodeId : String)

        fun episodesUnlistened(showUuid : String)
    }

    interface View : BaseView<Presenter> {
        fun responseEpisodes(episodes: ArrayList<Podcast>)
        /**
         * The fragment compares these strings against each episode's uuid to set its unlistened
         * flag.
         */
        fun responseEpisodesUnlistened(episodes: ArrayList<String>)
    }
}
