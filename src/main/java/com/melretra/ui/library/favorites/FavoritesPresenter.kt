/*
 * Implements the favorites presenter by sending each request through the ServiceGenerator
 * singleton, with the work on the io scheduler and results on the Android main thread. Loaded
 * lists go to the view. The play and mark-changing calls ignore success and send any error to
 * handleError from DefaultServiceErrorHandler. onDestroy clears the view, so later results reach
 * no screen. Every request shares one disposable field, and each new call overwrites it with its
 * own subscription.
 */
package com.melretra.ui.library.favorites

import android.util.Log

import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class FavoritesPresenter(view: FavoritesContract.View) :
    DefaultServiceErrorHandler<FavoritesContract.Presenter>(view),
    FavoritesContract.Presenter {

    /**
     * Holds only the latest subscription from any method; earlier ones are replaced here, not
     * disposed.
     */
    private var disposable: Disposable? = null
    /**
     * Nullable so onDestroy can drop the screen; the same view is also handed to the superclass.
     */
    private var view: FavoritesContract.View? = view

    init {
        // Registers this presenter with the view during construction, so no separate wiring step
        // is needed.
        view.setPresenter(this)
    }

    override fun onDestroy() {
        view = null
    }

    /**
     * Loads nothing; lists arrive only after getFavoritesShows or getFavoritesEpisodes is called.
     */
    override fun start() {

    }

    override fun getFavoritesShows() {
        // subscribeOn runs the request on the io scheduler, and observeOn moves the callbacks to
        // the main thread, where the view can be updated.
        disposable = ServiceGenerator.getInstance().getFavoritesShows()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { list ->
                Log.d("response", list.toString())
                // The null-safe call drops the list if onDestroy ran while the request was in
                // flight.
                view?.responseShows(list)
            }, Consumer { error -> handleError(error) })

    }

    override fun getFavoritesEpisodes() {
        disposable = ServiceGenerator.getInstance().getFavoritesEpisodes()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { list ->
                Log.d("response", list.toString())
                view?.responseEpisodes(list)
            }, Consumer { error -> handleError(error) })
    }

    override fun playEpisode(episodeId: String) {
        // The completion Action is empty, so a successful play has no visible effect here.
        disposable = ServiceGenerator.getInstance().playEpisode(episodeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action { },
                Consumer { error -> handleError(error) })
    }

    override fun addFavorite(contentId: String, contentType: String) {
        // contentId and contentType go to the service unchanged, and the same pattern repeats in
        // each mark method below.
        disposable = ServiceGenerator.getInstance().addFavorite(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action { },
                Consumer { error -> handleError(error) })
    }

    override fun addListenerLater(contentId: String, contentType: String) {
        // On success nothing changes locally; the view is not told to reload.
        disposable = ServiceGenerator.getInstance().addListenerLater(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action { },
                Consumer { error -> handleError(error) })
    }

    override fun removeFavorite(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeFavorite(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action { },
                Consumer { error -> handleError(error) })
    }

    override fun removeListenerLater(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeListenerLater(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action { },
                Consumer { error -> handleError(error) })
    }

    override fun addDownloaded(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addDownloaded(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action { },
                Consumer { error -> handleError(error) })
    }

    override fun removeDownloaded(contentId: String, contentType: String) {
        // As with the other marks, only a failure reaches handleError.
        disposable = ServiceGenerator.getInstance().removeDownloaded(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action { },
                Consumer { error -> handleError(error) })
    }
}
