/*
 * Presenter methods send requests. The View callbacks report each outcome: a sign-up code was
 * validated, a recovery code was validated, or an access token arrived.
 */
package com.melretra.ui.signup.validation

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.AccessToken

/**
 * Groups the view and presenter of the code validation screen.
 */
class CodeValidationContract {

    interface View : BaseView<Presenter> {
        fun validationSuccess()
        fun validationCodeSuccess()
        fun responseAccessToken(accessToken: AccessToken)
    }

    /**
     * Each presenter method has a matching View callback, except createCode and recoverPassword,
     * which name no callback.
     */
    interface Presenter : BasePresenter {
        fun getAccessToken(type: String, username: String, password: String)
        fun validateCode(email: String, code: String)
        fun validateCodeRecover(email: String, code: String)
        fun createCode(email: String)
        fun recoverPassword(email: String)
    }
}
