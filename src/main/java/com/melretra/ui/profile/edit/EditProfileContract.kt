/*
 * Pairs the edit-profile view and presenter: a successful updateAccount leads to updateSuccess,
 * which requests getUserInfo, answered through responseUserInfo.
 */
package com.melretra.ui.profile.edit

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.User

class EditProfileContract {
    interface View : BaseView<Presenter> {
        fun updateSuccess()
        fun responseUserInfo(user: User)
    }

    interface Presenter : BasePresenter  {
        fun updateAccount(request: Map<String, Any>)
        fun getUserInfo(username: String)
    }
}
