/*
 * Sends show-screen requests to the remote service and routes their outcomes back. Every method
 * takes a stream from ServiceGenerator's shared instance, does the work on the IO scheduler and
 * observes on the Android main thread, so callbacks run on the UI thread. Only getShow forwards
 * its result, to the view's responseShow; the other calls ignore success. Every failure goes to
 * the inherited handleError. Once onDestroy clears the view, later results are dropped.
 */
package com.melretra.ui.show

import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The view is handed both to the error-handling superclass and to the nullable field below.
 */
class ShowPresenter(view: ShowContract.View) : DefaultServiceErrorHandler<ShowContract.Presenter>(view),
    ShowContract.Presenter {

    /**
     * Nullable so onDestroy can release it; getShow reaches it by safe call, so a response
     * arriving after destroy is discarded.
     */
    private var view: ShowContract.View? = view
    /**
     * Every request method reassigns it, so it refers only to the latest subscription; reading it
     * before any request throws, since it is lateinit.
     */
    private lateinit var disposable: Disposable

    override fun start() {
        TODO("not implemented")
    }

    override fun onDestroy() {
        this.view = null
    }

    /**
     * Success is ignored here and the view is not told; only a failure has an effect, via
     * handleError.
     */
    override fun addFavorite(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addFavorite(contentId, contentType).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { error -> handleError(error) })
    }
    override fun addListenerLater(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addListenerLater(contentId, contentType).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { error -> handleError(error) })
    }

    override fun removeFavorite(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeFavorite(contentId, contentType).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { error -> handleError(error) })
    }

    override fun addLike(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addLike(contentId, contentType).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { error -> handleError(error) })
    }

    override fun removeLike(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeLike(contentId, contentType).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { error -> handleError(error) })
    }

    override fun addDislike(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addDislike(contentId, contentType).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { error -> handleError(error) })
    }

    override fun removeDislike(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeDislike(contentId, contentType).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { error -> handleError(error) })
    }

    override fun getShow(showUuid: String) {
        // Because of observeOn, the data lambda and the view callback run on the main thread.
        disposable = ServiceGenerator.getInstance().getShow(showUuid).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { data -> view?.responseShow(data)},
                { error -> handleError(error) })
    }

    /**
     * The first subscribe is the ServiceGenerator request; the second is the Rx subscription that
     * starts it.
     */
    override fun subscribe(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().subscribe(contentId,contentType).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { error -> handleError(error) })
    }

    override fun unsubscribe(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().unsubscribe(contentId, contentType).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { error -> handleError(error) })
    }


}
