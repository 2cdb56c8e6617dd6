/*
 * Sends the player's favorite, like, dislike and downloaded toggles for a content item to the
 * shared service client as fire-and-forget requests. All eight request methods run the call on the
 * IO scheduler, deliver results on the main thread, ignore success and pass any error to the
 * inherited handleError. The view is kept until onDestroy clears it.
 */
package com.melretra.ui.player

import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The same view is handed to the error-handling base and also kept in the nullable field below.
 */
class PlayerPresenter(view: PlayerContract.View) :
    DefaultServiceErrorHandler<PlayerContract.Presenter>(view),
    PlayerContract.Presenter {

    /**
     * Nullable so onDestroy can drop the reference; none of the request methods read it.
     */
    private var view: PlayerContract.View? = view
    /**
     * Every request method overwrites this with its newest subscription, so it refers only to the
     * most recently started request.
     */
    private var disposable: Disposable? = null

    /**
     * The success callback is empty, so callers get no confirmation; only failures reach
     * handleError.
     */
    override fun addFavorite(contentId: String, contentType: String) {
        // subscribeOn moves the network call onto the IO pool, and observeOn switches both
        // callbacks to the main thread, so handleError always runs there.
        disposable = ServiceGenerator.getInstance()
            .addFavorite(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {},
                { t -> handleError(t) }
            )
    }

    /**
     * Same chain as addFavorite with the same contentId and contentType pair; the remaining add
     * and remove pairs below repeat it.
     */
    override fun removeFavorite(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance()
            .removeFavorite(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {},
                { t -> handleError(t) }
            )
    }

    override fun addLike(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance()
            .addLike(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {},
                { t -> handleError(t) }
            )
    }

    override fun removeLike(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance()
            .removeLike(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {},
                { t -> handleError(t) }
            )
    }

    override fun addDislike(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance()
            .addDislike(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {},
                { t -> handleError(t) }
            )
    }

    override fun removeDislike(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance()
            .removeDislike(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {},
                { t -> handleError(t) }
            )
    }

    override fun addDownloaded(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance()
            .addDownloaded(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {},
                { t -> handleError(t) }
            )
    }

    override fun removeDownloaded(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance()
            .removeDownloaded(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {},
                { t -> handleError(t) }
            )
    }

    override fun start() {
        TODO("not implemented")
    }

    /**
     * Only this field is cleared; the base class received its own copy of the view in the
     * constructor.
     */
    override fun onDestroy() {
        view = null
    }

}
