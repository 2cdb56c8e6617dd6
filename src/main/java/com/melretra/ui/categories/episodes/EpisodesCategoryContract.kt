/*
 * Declares the presenter and view pair for an episode category screen. The presenter fetches top
 * and recent episodes, starts playback, and adds or removes favorite, listen-later and downloaded
 * marks by content id and type. The view receives the resulting Podcast lists.
 */
package com.melretra.ui.categories.episodes

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.Podcast

class EpisodesCategoryContract {
    interface Presenter: BasePresenter {
        fun getTop(category: String)
        /**
         * orderBy and orderType may be null, while page and size drive paging.
         */
        fun getRecentEpisodes(category: String, page: Int, size: Int, orderBy:String?, orderType: String?)
        fun playEpisode(episodeId: String)
        fun addFavorite(contentId: String, contentType: String)
        fun removeFavorite(contentId: String, contentType: String)
        fun addListenerLater(contentId: String, contentType: String)
        fun removeListenerLater(contentId: String, contentType: String)
        fun addDownloaded(contentId: String, contentType: String)
        fun removeDownloaded(contentId: String, contentType: String)
    }
    interface View: BaseView<Presenter> {
        fun responseEpisodes(episodes: java.util.ArrayList<Podcast>)
    }

}
