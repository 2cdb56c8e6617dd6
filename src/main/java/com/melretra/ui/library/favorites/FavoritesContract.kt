/*
 * Declares the paired view and presenter interfaces for a favorites screen. The presenter loads
 * favorite shows and episodes and changes favorite, listen-later and downloaded marks on content
 * by id and type. The view receives the loaded lists through its two response callbacks.
 */
package com.melretra.ui.library.favorites

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.Podcast
import com.melretra.models.Show

import java.util.ArrayList

class FavoritesContract {
    interface View : BaseView<Presenter> {
        fun responseShows(shows: ArrayList<Show>)
        fun responseEpisodes(episodes: ArrayList<Podcast>)
    }

    interface Presenter : BasePresenter {
        fun getFavoritesShows()
        fun getFavoritesEpisodes()
        fun playEpisode(episodeId: String)
        fun addFavorite(contentId: String, contentType: String)
        fun addListenerLater(contentId: String, contentType: String)
        fun removeFavorite(contentId: String, contentType: String)
        fun removeListenerLater(contentId: String, contentType: String)
        fun addDownloaded(contentId: String, contentType: String)
        fun removeDownloaded(contentId: String, contentType: String)
    }
}
