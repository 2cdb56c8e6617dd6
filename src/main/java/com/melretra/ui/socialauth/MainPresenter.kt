/*
 * Runs the social-auth requests through the shared service. Each request shows loading, runs on
 * the io scheduler, and delivers its result on the main thread, where it passes the result to the
 * view and hides loading. Every failure hides loading and then goes to handleError. The view is
 * held as nullable, so onDestroy can detach it.
 */
package com.melretra.ui.socialauth

import android.util.Log
import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Error handling comes from DefaultServiceErrorHandler, which receives the same view.
 */
class MainPresenter(view: MainContract.View) : DefaultServiceErrorHandler<MainContract.Presenter>(view), MainContract.Presenter {

    /**
     * This is a second, nullable reference to the view, separate from the one given to the base
     * class, so it can be cleared.
     */
    private var view: MainContract.View? = view

    /**
     * Holds only the latest request; each call replaces it.
     */
    private var disposable: Disposable? = null

    override fun userExist(username: String, provider: String) {
        view?.displayLoading(true)

        disposable = ServiceGenerator.getInstance().userExist(username, provider)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.d("response", it.toString())
                // The result goes to the view before loading is hidden.
                view?.userExistResponse(it)
                view?.displayLoading(false)
            }) {
                view?.displayLoading(false)
                // Loading is hidden before the error is handed to the base class handler.
                handleError(it)
            }
    }

    override fun getAccessToken(provider: String, token: String) {
        view?.displayLoading(true)

        disposable = ServiceGenerator.getInstance().accessToken(provider, token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only a fixed message is logged here, not the token itself.
                Log.d("response", "access token received")
                view?.responseAccessToken(it)
                view?.displayLoading(false)
            }) {
                view?.displayLoading(false)
                handleError(it)
            }
    }

    override fun getUserInfo(username: String) {
        view?.displayLoading(true)

        disposable = ServiceGenerator.getInstance().getUserInfo(username)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.d("response", it.toString())
                view?.responseUserInfo(it)
                view?.displayLoading(false)
            }) {
                view?.displayLoading(false)
                handleError(it)
            }
    }

    /**
     * Nothing needs to happen when the screen starts.
     */
    override fun start() {

    }

    override fun onDestroy() {
        // Later callbacks reach the view only through view?, so they do nothing after this.
        view = null
    }
}
