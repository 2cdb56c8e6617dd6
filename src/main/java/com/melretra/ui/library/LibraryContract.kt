/*
 * Declares the library screen's two interfaces: a View, bound through BaseView to this Presenter,
 * that accepts lists of shows and episodes and a count, and a Presenter whose requests all return
 * nothing. Results therefore cannot come back as return values.
 */
package com.melretra.ui.library

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.Podcast
import com.melretra.models.Show
import java.util.ArrayList

class LibraryContract {

    interface View : BaseView<Presenter> {

        fun responseShows(shows: ArrayList<Show>)
        fun responseEpisodes(episodes: ArrayList<Podcast>)
        fun responseNewEpisodesCount(count: Int)

    }

    interface Presenter : BasePresenter {
        fun getSubscribedShows()
        fun getListenerLaterEpisodes()
        fun newsEpisodesCount()
        fun playEpisode(episodeId: String)

        /**
         * Each of these calls takes an id and a content type as plain strings, and this interface
         * fixes no set of allowed types.
         */
        fun addFavorite(contentId: String, contentType: String)
        fun removeFavorite(contentId: String, contentType: String)
        fun addDownloaded(contentId: String, contentType: String)
        fun removeDownloaded(contentId: String, contentType: String)
        fun addListenerLater(contentId: String, contentType: String)
        fun removeListenerLater(contentId: String, contentType: String)
        fun deletedListenerLater(contentId: String, contentType: String)
        /**
         * Unlike the string-keyed calls above, this one takes a whole Show.
         */
        fun deletedSubscription(show: Show)

    }

}
