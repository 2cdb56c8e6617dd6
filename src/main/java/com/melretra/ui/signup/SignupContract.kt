/*
 * Pairs the signup screen's view and presenter: the presenter exchanges a provider token or
 * creates a user, and the view receives each result.
 */
package com.melretra.ui.signup

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.AccessToken
import com.melretra.models.User

class SignupContract {

    interface Presenter: BasePresenter {

        fun getAccessToken(provider:String, token:String)
        fun createUser(request:Map<String, Any>)

    }

    interface View: BaseView<Presenter> {

        fun setResponse(user: User)
        fun responseAccessToken(accessToken: AccessToken)

    }

}
