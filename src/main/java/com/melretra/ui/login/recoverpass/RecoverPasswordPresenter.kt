/*
 * Sends the recovery request for an email on an IO thread and handles the reply on the main
 * thread. It hides the loading dialog on both the success and failure paths, and passes failures
 * to the inherited handleError.
 */
package com.melretra.ui.login.recoverpass

import android.util.Log
import com.melretra.models.ResponseCode
import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class RecoverPasswordPresenter(view: RecoverPasswordContract.View): DefaultServiceErrorHandler<RecoverPasswordContract.Presenter>(view),
    RecoverPasswordContract.Presenter {
    /**
     * Cleared in onDestroy, after which late replies reach no view.
     */
    private var view: RecoverPasswordContract.View? = null
    private var disposable: Disposable? = null

    init {
        this.view = view
    }

    override fun start() {

    }

    override fun recoverPassword(email: String) {
        view?.displayLoading(true)
        disposable = ServiceGenerator.getInstance().recoverPassword(email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { response: ResponseCode ->
                Log.d("response", response.toString())
                // Code "0" moves on without a message. Any other code shows the server message,
                // which must not be null.
                if (response.code == "0") {
                    view?.continueRecover()
                } else {
                    view?.displayToast(response.message!!)
                }
                // Runs after continueRecover, so the dialog is dismissed only once the next screen
                // has already been started.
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
