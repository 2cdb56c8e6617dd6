/*
 * Runs the requests for the signup code-validation screen. Each request method shows the loading
 * indicator, calls one `ServiceGenerator` endpoint on an io thread, and handles the result on the
 * main thread. Success results go to the view as a callback or a toast message. Errors hide the
 * indicator and go to `handleError`, which is inherited from `DefaultServiceErrorHandler`. Every
 * method stores its subscription in the same `disposable` field, so it holds only the latest
 * request.
 */
package com.melretra.ui.signup.validation

import android.util.Log
import com.melretra.models.AccessToken
import com.melretra.models.ResponseCode
import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CodeValidationPresenter(view: CodeValidationContract.View) : DefaultServiceErrorHandler<CodeValidationContract.Presenter>(view), CodeValidationContract.Presenter{

    /**
     * Kept as a nullable copy of the constructor argument so that `onDestroy` can drop it; the
     * same argument is also passed to the superclass.
     */
    private var view: CodeValidationContract.View? = view
    private var disposable: Disposable? = null

    override fun getAccessToken(type: String, username: String, password: String) {
        view?.displayLoading(true)

        // The token is not checked here; it is passed to the view as received.
        disposable = ServiceGenerator.getInstance().accessTokenPia(type,username,password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ accessToken: AccessToken ->
                    Log.d("response", accessToken.toString())
                    view?.responseAccessToken(accessToken)
                    view?.displayLoading(false)
                }) { e: Throwable ->
                    view?.displayLoading(false)
                    handleError(e)
                }
    }

    override fun validateCode(email: String, code: String) {
        view?.displayLoading(true)

        disposable = ServiceGenerator.getInstance().validateCode(email,code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: ResponseCode ->
                    Log.d("response", response.toString())
                    // A response code of "0" means success. The server message is toasted in every
                    // case, so a rejected code shows the server's text without calling
                    // `validationSuccess`.
                    if (response.code == "0"){
                        view?.validationSuccess()
                    }
                    view?.displayToast(response.message)
                    view?.displayLoading(false)
                }) { e: Throwable ->
                    view?.displayLoading(false)
                    handleError(e)
                }

    }

    override fun validateCodeRecover(email: String, code: String) {
        view?.displayLoading(true)

        disposable = ServiceGenerator.getInstance().validateRecoverCode(email,code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: ResponseCode ->
                    Log.d("response", response.toString())
                    // This follows the same rule as `validateCode`, but on success it calls
                    // `validationCodeSuccess` for the recovery flow.
                    if (response.code == "0"){
                        view?.validationCodeSuccess()
                    }
                    view?.displayToast(response.message)
                    view?.displayLoading(false)
                }) { e: Throwable ->
                    view?.displayLoading(false)
                    handleError(e)
                }

    }

    override fun createCode(email: String) {
        view?.displayLoading(true)

        disposable = ServiceGenerator.getInstance().createCode(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: ResponseCode ->
                    Log.d("response", response.toString())
                    // There is no code check here, so success and failure both show only the
                    // server's message.
                    view?.displayToast(response.message)
                    view?.displayLoading(false)
                }) { e: Throwable ->
                    view?.displayLoading(false)
                    handleError(e)
                }

    }

    override fun recoverPassword(email: String) {
        view?.displayLoading(true)

        disposable = ServiceGenerator.getInstance().recoverPassword(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: ResponseCode ->
                    Log.d("response", response.toString())

                    // On "0", a fixed Spanish confirmation replaces the server's message; any
                    // other code shows the server's message.
                    if (response.code == "0"){
                        view?.displayToast("Se ha enviado correctamente el código de verificación. Revisa tu correo electrónico")
                    } else {
                        view?.displayToast(response.message)
                    }

                    view?.displayLoading(false)
                }) { e: Throwable ->
                    view?.displayLoading(false)
                    handleError(e)
                }

    }

    override fun start() {

    }

    /**
     * After this, callbacks from requests still in flight do nothing, because every view call uses
     * `?.`.
     */
    override fun onDestroy() {
        view = null
    }
}
