/*
 * Declares the sign-in screen's view and presenter. The view receives a user-exists code, an
 * access token and user info, matching the presenter's three requests, which the activity calls
 * one after another in that order.
 */
package com.melretra.ui.socialauth

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.AccessToken
import com.melretra.models.ResponseCode
import com.melretra.models.User

class MainContract {

    interface View: BaseView<Presenter> {

        fun userExistResponse(response: ResponseCode)

        fun responseAccessToken(accessToken: AccessToken)
        fun responseUserInfo(user: User)
    }

    interface Presenter : BasePresenter {
        fun userExist(username:String,provider:String)

        fun getAccessToken(provider:String,token: String)
        fun getUserInfo(username: String)
    }
}
