/*
 * Runs the two signup network calls for a SignupContract.View. Each call shows loading, does the
 * work on an IO thread and delivers on the main thread, then hands the result or the error back
 * and hides loading. onDestroy drops the view so that later callbacks do nothing.
 */
package com.melretra.ui.signup

import android.util.Log
import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SignupPresenter(view: SignupContract.View) : DefaultServiceErrorHandler<SignupContract.Presenter>(view),
        SignupContract.Presenter {

    /**
     * Nullable so onDestroy can release the screen; every use below goes through ?., so callbacks
     * skip the view once it is null.
     */
    private var view: SignupContract.View? = null

    private lateinit var disposable: Disposable

    init {
        this.view = view
    }

    override fun start() {

    }

    override fun getAccessToken(provider: String, token: String) {

        // Loading is switched off on both paths, success and error, so a finished request never
        // leaves the spinner showing.
        view?.displayLoading(true)
        disposable = ServiceGenerator.getInstance().accessToken(provider, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response ->
                    Log.d("response", response.toString())
                    view?.responseAccessToken(response)
                    view?.displayLoading(false)
                }, Consumer { error ->
                    view?.displayLoading(false)
                    handleError(error)
                })

    }

    override fun createUser(request: Map<String, Any>) {

        view?.displayLoading(true)

        disposable = ServiceGenerator.getInstance().signup(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response ->
                    Log.d("response", response.toString())
                    view?.setResponse(response)
                    view?.displayLoading(false)
                }, Consumer { error ->
                    view?.displayLoading(false)
                    handleError(error)
                })

    }

    override fun onDestroy() {
        view = null
    }



}
