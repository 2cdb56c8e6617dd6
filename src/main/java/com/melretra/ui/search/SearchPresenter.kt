/*
 * Runs the search screen's network calls and routes their results to the view. Each method asks
 * ServiceGenerator's shared instance for an Rx stream, subscribes on the io scheduler and observes
 * on the Android main thread. It then either hands the list to the matching view callback or
 * passes the throwable to the inherited handleError. Every request stores its subscription in one
 * shared field, so only the latest is referenced. The view gets this presenter during construction
 * and is released in onDestroy.
 */
package com.melretra.ui.search

import android.util.Log

import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SearchPresenter(view: SearchContract.View) : DefaultServiceErrorHandler<SearchContract.Presenter>(view), SearchContract.Presenter {

    /**
     * Each request replaces this reference, so it only ever points at the most recent
     * subscription; it is unset until the first request is made.
     */
    private lateinit var disposable: Disposable
    /**
     * Nullable so onDestroy can drop the view; every callback uses ?. and skips delivery once it
     * is null.
     */
    private var view: SearchContract.View? = view

    override fun start() {
        TODO("not implemented")
    }

    /**
     * Hands this presenter to the view at construction; the !! cannot fail here because the field
     * was just set from a non-null parameter.
     */
    init {
        this.view!!.setPresenter(this)
    }

    /**
     * On success, the page of episodes and the phrase that was searched both go to
     * responseEpisodes on the main thread.
     */
    override fun searchEpisodes(phrase: String, page: Int, size: Int) {
        disposable = ServiceGenerator.getInstance().searchEpisodes(phrase, page, size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Log.d("response", it.toString())
                            view?.responseEpisodes(it, phrase)

                        },
                        { handleError(it) })
    }

    /**
     * Same flow as searchEpisodes, but show results are delivered through responseShows together
     * with the phrase.
     */
    override fun searchShows(phrase: String, page: Int, size: Int) {
        disposable = ServiceGenerator.getInstance().searchShows(phrase, page, size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Log.d("response", it.toString())
                            view?.responseShows(it, phrase)
                        },
                        { handleError(it) })
    }


    override fun getAllShows(page: Int, size: Int, orderBy: String?, orderType: String?) {
        disposable = ServiceGenerator.getInstance().getAllShows( page, size )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Log.d("response", it.toString())
                            view?.responseSh(it)


                        },
                        { handleError(it) })
    }

    /**
     * Null ordering arguments fall back to REPRODUCTIONS and DESC, so getAllEpisodes(0, 20, null,
     * null) requests page 0 of 20 ordered by REPRODUCTIONS descending.
     */
    override fun getAllEpisodes(page: Int, size: Int, orderBy: String?, orderType: String?) {
        disposable = ServiceGenerator.getInstance().getAllEpisodes(page, size, orderBy ?: "REPRODUCTIONS", orderType ?: "DESC")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Log.d("response", it.toString())
                            view?.responseEp(it)

                        },
                        { handleError(it) })
    }

    /**
     * The success callback is empty, so nothing is shown to the view; only a failure is acted on,
     * through handleError.
     */
    override fun playEpisode(episodeId: String) {
        disposable = ServiceGenerator.getInstance().playEpisode(episodeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        { handleError(it) })
    }

    /**
     * Same fire-and-forget pattern as playEpisode; contentId and contentType go to the service
     * unchanged.
     */
    override fun addFavorite(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addFavorite(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        { handleError(it) })
    }
    override fun addListenerLater(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addListenerLater(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        { handleError(it) })
    }

    /**
     * Mirror of addFavorite for the removal call, with errors routed through handleError.
     */
    override fun removeFavorite(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeFavorite(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        { handleError(it) })
    }

    /**
     * Mirror of addListenerLater for the removal call.
     */
    override fun removeListenerLater(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeListenerLater(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        { handleError(it) })
    }

    /**
     * Like the other marking calls, success does nothing here and only failures are handled.
     */
    override fun addDownloaded(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addDownloaded(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        { handleError(it) })
    }

    override fun removeDownloaded(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeDownloaded(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        { handleError(it) })
    }

    /**
     * Only clears the view reference; requests still in flight finish, and their success callbacks
     * then do nothing because view is null.
     */
    override fun onDestroy() {
        view = null
    }
}
