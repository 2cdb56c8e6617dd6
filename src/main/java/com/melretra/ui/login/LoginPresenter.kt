package com.melretra.ui.login

import android.util.Log
import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Error handling comes from DefaultServiceErrorHandler, which receives the same view.
 */
class LoginPresenter(view: LoginContract.View) : DefaultServiceErrorHandler<LoginContract.Presenter>(view), LoginContract.Presenter {

    /**
     * Holds only the latest request. Starting another one replaces this reference.
     */
    private var disposable: Disposable? = null

    /**
     * This is nullable so onDestroy can detach it. Every call uses ?., so results after destroy do
     * nothing.
     */
    private var view: LoginContract.View? = view

    //Autentifica a un usuario en el servicio rest y obtenemos su access token
    override fun getAccessToken(type: String, username: String, password: String) {
        view?.displayLoading(true)

        // The request runs on the io scheduler, and results come back on the main thread so the
        // view can touch widgets.
        disposable = ServiceGenerator.getInstance().accessTokenPia(type, username, password)
            // especifica en que se ejecuta
            .subscribeOn(Schedulers.io())
            // en que hilo queremos obtener la respuesta
            .observeOn(AndroidSchedulers.mainThread())
            // se indica a que suscribirse
            .subscribe(
                /**
                 * ON NEXT lo que se hara con la respuesta que obtenemos del observable
                 */
                {
                    Log.d("response", "access token received")

                    view?.displayToast("Inicio de sesión exitoso")

                    // Hidden first: responseAccessToken saves the token and starts getUserInfo,
                    // which shows the dialog again until the profile arrives.
                    view?.displayLoading(false)
                    view?.responseAccessToken(it)
                },
                /**
                 * ON ERROR Obtenemos el error se lo mandamos al manejador de error
                 * que lo va a manejar dependiendo de lo caido
                 */
                {
                    // The loading dialog is hidden before handleError, so the error is shown
                    // without it.
                    view?.displayLoading(false)
                    handleError(it)
                }
            )
    }

    //Obtenemos el perfil del usuario logueado del servicio WS
    override fun getUserInfo(username: String) {
        view?.displayLoading(true)

        disposable = ServiceGenerator.getInstance().getUserInfo(username)
            // especifica en que se ejecuta
            .subscribeOn(Schedulers.io())
            // en que hilo queremos obtener la respuesta
            .observeOn(AndroidSchedulers.mainThread())
            // se indica a que suscribirse
            .subscribe(
                /**
                 * ON NEXT lo que se hara con la respuesta que obtenemos del observable
                 */
                {
                    Log.d("response", it.toString())

                    // responseUserInfo saves the user and finishes the activity.
                    view?.responseUserInfo(it)

                    view?.displayLoading(false)
                },
                /**
                 * ON ERROR Obtenemos el error se lo mandamos al manejador de error
                 * que lo va a manejar dependiendo de lo caido
                 */
                {
                    view?.displayLoading(false)
                    handleError(it)
                }
            )
    }

    override fun start() {
        TODO("not implemented")
    }

    override fun onDestroy() {
        // The view reference is dropped here. Running subscriptions are left in place.
        this.view = null
    }

}
