/*
 * Declares the view and presenter pair for the notifications screen. The presenter fetches
 * notifications and sends read-state, favorite, listen-later and unsubscribe changes, and the view
 * receives the fetched list.
 */
package com.melretra.ui.notifications

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.NotificationPia

import java.util.ArrayList

class NotificationsContract {

    interface View : BaseView<Presenter> {
        fun responseNotifications(notifications: ArrayList<NotificationPia>)
    }

    interface Presenter : BasePresenter {
        fun getNotifications()
        fun setNotificationReaded(readed: Boolean, uuid: String)
        /**
         * Each content operation identifies its item by both an id and a content type string.
         */
        fun addFavorite(contentId: String, contentType : String)
        fun addListenerLater(contentId: String, contentType : String)
        fun removeFavorite(contentId: String, contentType : String)
        fun removeListenerLater(contentId: String, contentType : String)
        fun unsubscribe(contentId: String, contentType : String)
    }
}
