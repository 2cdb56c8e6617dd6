/*
 * Declares the player screen's contract: an empty View bound to its Presenter, and a Presenter
 * that adds or removes downloaded, like, dislike and favorite marks. Each mark has an add and a
 * remove method keyed by content id and content type.
 */
package com.melretra.ui.player

import com.melretra.BasePresenter
import com.melretra.BaseView

class PlayerContract {
    interface View : BaseView<Presenter> {
    }

    interface Presenter : BasePresenter {
        fun addDownloaded(contentId: String, contentType: String)

        fun removeDownloaded(contentId: String, contentType: String)

        fun addLike(contentId: String, contentType: String)

        fun removeLike(contentId: String, contentType: String)

        fun addDislike(contentId: String, contentType: String)

        fun removeDislike(contentId: String, contentType: String)

        fun addFavorite(contentId: String, contentType: String)

        fun removeFavorite(contentId: String, contentType: String)
    }
}
