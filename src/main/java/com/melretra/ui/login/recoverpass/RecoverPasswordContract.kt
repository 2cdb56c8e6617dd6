/*
 * Defines the recovery screen's view, with its continue callback, and the presenter's email-based
 * request entry point.
 */
package com.melretra.ui.login.recoverpass

import com.melretra.BasePresenter
import com.melretra.BaseView

class RecoverPasswordContract {
    interface View : BaseView<Presenter> {
        fun continueRecover()
    }

    interface Presenter : BasePresenter {
        fun recoverPassword(email: String)
    }
}
