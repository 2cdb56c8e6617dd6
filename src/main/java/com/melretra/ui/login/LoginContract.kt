package com.melretra.ui.login

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.AccessToken
import com.melretra.models.User

/**
 * The presenter calls the View methods on the main thread when a request finishes.
 */
class LoginContract {

    /*Donde estan definidas todas las operaciones que debe realizar la vista*/
    interface View : BaseView<Presenter> {
        fun responseAccessToken(accessToken: AccessToken)

        fun responseUserInfo(user: User)

    }

    /**
     * Contiene los metodos que interactuan con la vista
     */
    interface Presenter : BasePresenter {

        /**
         * type is sent as the grant type. The activity always passes "password".
         */
        fun getAccessToken(type: String, username: String, password: String)
        fun getUserInfo(username: String)
    }

}
