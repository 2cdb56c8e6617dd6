/*
 * Defines how the show screen and its presenter talk: the view only receives a loaded Show, while
 * the presenter takes requests keyed by content id and type.
 */
package com.melretra.ui.show

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.Show

class ShowContract {

    interface View : BaseView<Presenter> {
        fun responseShow(show: Show)

    }

    interface Presenter : BasePresenter {

        fun addListenerLater(contentId:String,contentType:String)
        fun addFavorite(contentId:String,contentType:String)
        fun removeFavorite(contentId:String,contentType:String)
        fun addLike(contentId:String,contentType:String)
        fun removeLike(contentId:String,contentType:String)
        fun addDislike(contentId:String,contentType:String)
        fun removeDislike(contentId:String,contentType:String)
        /**
         * Unlike the other calls, this takes a show UUID, and its result reaches the view through
         * responseShow.
         */
        fun getShow(showUuid:String)
        fun subscribe(contentId:String,contentType:String)
        fun unsubscribe(contentId:String,contentType:String)

    }
}
