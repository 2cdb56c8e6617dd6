/*
 * Sends the password-update request on an IO thread and handles the reply on the main thread. It
 * drives the view's loading dialog, message and navigation, and passes failures to the inherited
 * handleError.
 */
package com.melretra.ui.login.changepass

import android.util.Log
import com.melretra.models.ResponseCode
import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ChangePasswordPresenter(view: ChangePasswordContract.View): DefaultServiceErrorHandler<ChangePasswordContract.Presenter>(view),
    ChangePasswordContract.Presenter {
    /**
     * Nulled in onDestroy, so replies that arrive after the screen is gone reach no view.
     */
    private var view: ChangePasswordContract.View? = null
    private var disposable: Disposable? = null

    init {
        this.view = view
    }

    override fun start() {

    }

    override fun updatePassword(request: Map<String, Any>) {
        view?.displayLoading(true)
        disposable = ServiceGenerator.getInstance().updatePassword(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { response: ResponseCode ->
                Log.d("response", response.toString())
                // The message of every reply is shown, on success too. A reply without a message
                // fails the non-null assertion.
                view?.displayToast(response.message!!)
                // Only the code "0" counts as success and leads to navigation.
                if (response.code == "0") {
                    view?.updateSuccess()
                }
                view?.displayLoading(false)
            }, Consumer { throwable: Throwable ->
                view?.displayLoading(false)
                handleError(throwable)
            })
    }

    override fun onDestroy() {
        view = null
    }
}
