/*
 * Sends the profile screen's logout request and reports the result to its view. Constructing it
 * registers it with the view. The request runs on an io thread, and its result arrives on the main
 * thread.
 */
package com.melretra.ui.profile

import android.util.Log
import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ProfilePresenter(view: ProfileContract.View): DefaultServiceErrorHandler<ProfileContract.Presenter>(view), ProfileContract.Presenter {

    /**
     * Nullable so onDestroy can drop it; every callback uses safe calls and does nothing
     * afterwards.
     */
    private var view: ProfileContract.View? = view
    private var disposable: Disposable? = null

    init {
        view.setPresenter(this)
    }

    override fun logout(username: String) {
        view?.displayLoading(true)
        disposable = ServiceGenerator.getInstance()
                .logout(username)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    Log.d("response", response.toString())
                    // Only code "0" triggers logoutSuccess; the response message is shown and the
                    // dialog hidden either way.
                    if (response.code == "0")
                        view?.logoutSuccess()
                    view?.displayToast(response.message)
                    view?.displayLoading(false)
                }, { e ->
                    view?.displayLoading(false)
                    // On error the dialog is hidden first, then the exception goes to the
                    // inherited handleError.
                    handleError(e)
                })
    }

    override fun start() {
        TODO("not implemented")
    }

    override fun onDestroy() {
        view = null
    }
}
