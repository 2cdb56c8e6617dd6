/*
 * Implements the notifications presenter by running each ServiceGenerator request on the RxJava io
 * scheduler and delivering results on the Android main thread. Only getNotifications passes data
 * back: it shows a loading state around the call and hands the list to the view. The other methods
 * send a change and react only to failure. Errors from every call go to the inherited handleError.
 * The view reference is nullable and cleared in onDestroy, so every callback uses safe calls and
 * results that arrive afterwards reach no view.
 */
package com.melretra.ui.notifications

import android.util.Log

import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class NotificationsPresenter(view: NotificationsContract.View) :
    DefaultServiceErrorHandler<NotificationsContract.Presenter>(view),
    NotificationsContract.Presenter{

    /**
     * Holds only the most recent subscription, because each call replaces the previous reference.
     */
    private var disposable: Disposable?=null
    /**
     * Kept apart from the constructor parameter so that onDestroy can set it to null.
     */
    private var view : NotificationsContract.View?=view

    override fun getNotifications() {
        // Loading is switched off in both the success and the error branch, so the indicator does
        // not stay on after a failure.
        view?.displayLoading(true)
        disposable = ServiceGenerator.getInstance().getNotifications()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.d("response", it.toString())
                view?.responseNotifications(it)
                view?.displayLoading(false)
            },{
                view?.displayLoading(false)
                handleError(it)
            })

    }

    override fun setNotificationReaded(readed: Boolean, uuid: String) {
        // The success callback is empty, so nothing on the view changes when the update succeeds.
        disposable = ServiceGenerator.getInstance().setNotificationReaded(readed, uuid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
            },{
                handleError(it)
            })
    }


    override fun addFavorite(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addFavorite(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

            },{
                handleError(it)
            })
    }

    override fun addListenerLater(contentId: String, contentType: String) {
        disposable= ServiceGenerator.getInstance().addListenerLater(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

            },{
                handleError(it)
            })
    }

    override fun removeFavorite(contentId: String, contentType: String) {
        disposable= ServiceGenerator.getInstance().removeFavorite(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

            },{
                handleError(it)
            })
    }

    override fun removeListenerLater(contentId: String, contentType: String) {
        disposable= ServiceGenerator.getInstance().removeListenerLater(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

            },{
                handleError(it)
            })
    }

    override fun unsubscribe(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().unsubscribe(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

            },{
                handleError(it)
            })
    }

    override fun onDestroy() {
        // After this, pending callbacks still run, but their safe calls on the view do nothing.
        view=null

    }

    override fun start() {
    }
}
