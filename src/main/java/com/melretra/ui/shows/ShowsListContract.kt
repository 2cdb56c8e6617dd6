/*
 * Declares what the shows list screen and its presenter call on each other: the view receives each
 * page of shows, and the presenter fetches pages and sends favorite changes.
 */
package com.melretra.ui.shows

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.Show

class ShowsListContract {
    interface View : BaseView<Presenter> {

        fun responseShows(shows: ArrayList<Show>)

    }

    interface Presenter: BasePresenter {

        fun getShows(page: Int, size: Int)

        fun addFavorite(contentId: String, contentType: String)

        fun removeFavorite(contentId: String, contentType: String)

    }
}
