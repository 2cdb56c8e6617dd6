/*
 * Pairs a presenter that fetches the user's accumulated minutes with a view that shows them.
 */
package com.melretra.ui.profile.statics

import com.melretra.BasePresenter
import com.melretra.BaseView

class StaticsContract {

    interface Presenter : BasePresenter {

        fun accumulationsByUser()

    }

    interface View: BaseView<Presenter> {

        fun responseMinutesAcculated(minutes: Int)


    }


}
