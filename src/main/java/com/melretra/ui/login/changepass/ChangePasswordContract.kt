/*
 * Defines the change-password screen's view, with its success callback, and the presenter's
 * request entry point.
 */
package com.melretra.ui.login.changepass

import com.melretra.BasePresenter
import com.melretra.BaseView

class ChangePasswordContract {
    interface View : BaseView<Presenter> {
        fun updateSuccess()
    }

    interface Presenter : BasePresenter {
        fun updatePassword(request: Map<String, Any>)
    }
}
