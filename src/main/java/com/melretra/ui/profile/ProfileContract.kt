/*
 * Defines the view and presenter interfaces that pair the profile screen with its logout call.
 */
package com.melretra.ui.profile

import com.melretra.BasePresenter
import com.melretra.BaseView

class ProfileContract {
    interface View: BaseView<Presenter> {
        fun logoutSuccess()
    }

    interface Presenter: BasePresenter {
        fun logout(username: String)
    }
}
