/*
 * Presents a show's episodes and forwards episode actions to a remote service through
 * ServiceGenerator. Each request runs on the RxJava io scheduler and delivers its result on the
 * Android main thread. Episode-list and unlistened-episode responses go back to the view. Success
 * results of the other actions are ignored. Every failure goes to handleError from
 * DefaultServiceErrorHandler, and once onDestroy clears the view, late responses are dropped.
 */
package com.melretra.ui.show.episodes

import android.util.Log

import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The view is passed to the DefaultServiceErrorHandler superclass as well, which supplies the
 * handleError used by every request's error callback.
 */
class EpisodesListPresenter(view: EpisodesListContract.View) : DefaultServiceErrorHandler<EpisodesListContract.Presenter>(view), EpisodesListContract.Presenter {

    /**
     * Every request method assigns its new subscription here, so this refers only to the most
     * recently started request.
     */
    private var disposable: Disposable? = null
    /**
     * The field is nullable so that onDestroy can release the view; every success callback checks
     * it for null before use.
     */
    private var view: EpisodesListContract.View? = view


    init {
        this.view = view
        // Registering with the view lets the view call back into this presenter as soon as
        // construction finishes.
        this.view!!.setPresenter(this)
    }


    /**
     * The page and size arguments go to the service unchanged; the response is logged and then
     * handed to the view on the main thread.
     */
    override fun getEpisodes(show: String, page: Int, size: Int) {
        disposable = ServiceGenerator.getInstance().getEpisodesByShow(show, page, size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    response ->
                    Log.d("response", response.toString())
                    // This check skips delivery when the response arrives after onDestroy has
                    // cleared the view.
                    if(view != null) {
                        view!!.responseEpisodes(response)
                    }
                }, { throwable -> handleError(throwable) })
    }

    override fun start() {
        TODO("not implemented")
    }

    override fun playEpisode(episodeId: String) {
        // Only errors are acted on here; the success callback is empty, so a played episode
        // produces no view update.
        disposable = ServiceGenerator.getInstance().playEpisode(episodeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, { throwable -> handleError(throwable) })
    }

    /**
     * This and the following add/remove methods share one shape: they send the contentId and
     * contentType pair, ignore success and route failures to handleError.
     */
    override fun addFavorite(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addFavorite(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, { throwable -> handleError(throwable) })
    }

    override fun addListenerLater(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addListenerLater(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, { throwable -> handleError(throwable) })
    }

    override fun removeFavorite(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeFavorite(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, { throwable -> handleError(throwable) })
    }

    override fun removeListenerLater(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeListenerLater(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, { throwable -> handleError(throwable) })
    }

    override fun addDownloaded(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addDownloaded(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, { throwable -> handleError(throwable) })
    }

    override fun removeDownloaded(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeDownloaded(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, { throwable -> handleError(throwable) })
    }

    /**
     * The response is forwarded to the view's unlistened-episode handler, using the same null
     * guard as getEpisodes.
     */
    override fun episodesUnlistened(showUuid: String) {
        disposable = ServiceGenerator.getInstance().episodesUnlistened(showUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    response ->
                    Log.d("response", response.toString())
                    if(view != null) {
                        view!!.responseEpisodesUnlistened(response)
                    }
                }, { throwable -> handleError(throwable) })
    }

    /**
     * Requests already started still complete, but their success callbacks then find the view null
     * and skip it.
     */
    override fun onDestroy() {
        view = null
    }

}
