package com.melretra.ui.profile.statistics

import com.melretra.BasePresenter
import com.melretra.BaseView

/**
 * Contrato entre la vista y el controlador de estadísticas.
 * Ver [StaticsPresenter]
 */
class StaticsContract {

    interface Presenter : BasePresenter {

        /**
         * Starts the request, and the result comes back through View.responseMinutesAcculated.
         */
        fun accumulationsByUser()

    }

    interface View : BaseView<Presenter> {

        /**
         * Receives the accumulated minutes as a whole number.
         */
        fun responseMinutesAcculated(minutes: Int)

    }

}
