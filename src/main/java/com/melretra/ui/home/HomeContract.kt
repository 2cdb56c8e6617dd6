/*
 * Defines the home screen's contract as a Presenter interface of requests and a View interface of
 * callbacks, linked through BaseView<Presenter>. No Presenter method returns a value, so no
 * request hands data back directly. The View's response methods take a count, categories, podcast
 * lists, shows or a profile.
 */
package com.melretra.ui.home

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.Category
import com.melretra.models.Podcast
import com.melretra.models.ProfileUser
import com.melretra.models.Show

class HomeContract {

    interface Presenter : BasePresenter {

        fun notificationsCount()

        fun getCategories()

        fun getDest()

        /**
         * orderBy may be null while page and size may not; getAllEpisodes also takes a nullable
         * orderType.
         */
        fun getEpisodesByUser(page: Int, size: Int, orderBy: String?)

        fun getDownloadedEpisodes()

        fun getShowsByUser(page: Int, size: Int)

        fun getAllEpisodes(page: Int, size: Int, orderBy: String?, orderType: String?)

        fun getProfileUser()

        fun saveMinutes(uuid: String, uuidShow: String, minutes: Int)

        fun playEpisode(episodeId: String)

        /**
         * Favorite, listen-later and downloaded each come as an add/remove pair over the same
         * contentId and contentType, and the View declares no callback for any of them.
         */
        fun addFavorite(contentId: String, contentType: String)

        fun removeFavorite(contentId: String, contentType: String)

        fun addListenerLater(contentId: String, contentType: String)

        fun removeListenerLater(contentId: String, contentType: String)

        fun addDownloaded(contentId: String, contentType: String)

        fun removeDownloaded(contentId: String, contentType: String)

    }

    interface View : BaseView<Presenter>{

        fun responseNotificationsCount(count: Int)

        fun responseCategories(categories: ArrayList<Category>)

        /**
         * Three methods take ArrayList<Podcast>, so each podcast list arrives through its own
         * method.
         */
        fun responseDest(episodes: ArrayList<Podcast>)

        fun responseEpisodes(episodes: ArrayList<Podcast>)

        fun responseDownladedEpisodes(episodes: ArrayList<Podcast>)

        fun responseShows(shows: ArrayList<Show>)

        fun responseProfileUser(profile: ProfileUser)

    }
}
