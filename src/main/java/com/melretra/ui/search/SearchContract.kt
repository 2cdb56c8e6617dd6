/*
 * Declares the contract between the search presenter and its view. The view asks the presenter to
 * search, list, play or mark content. The presenter answers later through the View callbacks.
 * Search replies carry the phrase that produced them, while plain listings arrive without one.
 */
package com.melretra.ui.search

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.Podcast
import com.melretra.models.Show

class SearchContract {
    // Everything presenter or owner of the view should be able to do
    interface Presenter : BasePresenter {
        fun searchEpisodes(phrase: String, page: Int, size: Int)

        fun searchShows(phrase: String, page: Int, size: Int)

        /**
         * Ordering arguments may be null, so implementations can supply their own defaults or
         * ignore them.
         */
        fun getAllShows(page: Int, size: Int, orderBy: String?, orderType: String?)

        fun getAllEpisodes(page: Int, size: Int, orderBy: String?, orderType: String?)

        fun playEpisode(episodeId: String)

        fun addFavorite(contentId: String, contentType: String)

        fun addListenerLater(contentId: String, contentType: String)

        fun removeFavorite(contentId: String, contentType: String)

        fun removeListenerLater(contentId: String, contentType: String)

        fun addDownloaded(contentId: String, contentType: String)

        fun removeDownloaded(contentId: String, contentType: String)
    }

    // Everything the presenter should be able to tell the view to do
    interface View : BaseView<Presenter> {

        /**
         * searchStr carries the phrase the request was made with, alongside that request's
         * results.
         */
        fun responseEpisodes(episodes: ArrayList<Podcast>, searchStr: String)

        fun responseShows(shows: ArrayList<Show>, searchStr: String)

        fun responseSh(shows: ArrayList<Show>)

        fun responseEp(episodes: ArrayList<Podcast>)
    }
}
