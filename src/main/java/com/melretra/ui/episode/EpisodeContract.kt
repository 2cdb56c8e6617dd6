/*
 * Pairs the episode screen's view and presenter interfaces. The view only receives a fetched
 * Podcast through episodeResponse. The presenter exposes add and remove calls that each take a
 * content id and a content type, plus playEpisode and getEpisode, which take a single id.
 */
package com.melretra.ui.episode

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.Podcast

class EpisodeContract {

    interface View: BaseView<Presenter>{
        fun episodeResponse(episode: Podcast)
    }

    interface Presenter: BasePresenter{
        fun addFavorite(contentId: String, contentType: String)
        fun addListenerLater(contentId: String, contentType: String)
        fun removeFavorite(contentId: String, contentType: String)
        fun removeListenerLater(contentId: String, contentType: String)
        fun playEpisode(episodeId: String)
        fun addLike(contentId: String, contentType: String)
        fun removeLike(contentId: String, contentType: String)
        fun addDislike(contentId: String, contentType: String)
        fun removeDislike(contentId: String, contentType: String)
        fun getEpisode(episodeUuid: String)
        /**
         * DownloadClickListener calls this and removeDownloaded with type "EPISODE" after it
         * changes the local download state.
         */
        fun addDownloaded(contentId: String, contentType: String)
        fun removeDownloaded(contentId: String, contentType: String)
    }
}
