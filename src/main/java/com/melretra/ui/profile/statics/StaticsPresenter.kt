/*
 * Fetches the user's accumulated minutes from the ServiceGenerator instance and feeds them to the
 * view. Before each request the loading dialog is shown, and either outcome hides it first. A
 * success passes the count on, and a failure goes to the inherited handleError. The view is held
 * nullable so that onDestroy can drop it.
 */
package com.melretra.ui.profile.statics

import android.util.Log

import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class StaticsPresenter (view: StaticsContract.View) : DefaultServiceErrorHandler<StaticsContract.Presenter>(view), StaticsContract.Presenter {
    override fun start() {
        TODO("not implemented")
    }

    override fun onDestroy() {
        // The request in flight is cancelled, and callbacks use view?, so nothing updates after this.
        disposable?.dispose()
        view = null
    }

    private var view: StaticsContract.View? = view
    private var disposable: Disposable? = null


    override fun accumulationsByUser() {
        view?.displayLoading(true)
        // The request runs on an IO thread, and the results are delivered on the main thread,
        // where the view's widgets may be touched.
        disposable = ServiceGenerator.getInstance().accumulationsByUser()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { minutes ->
                    Log.d("response", minutes.toString())
                    view?.displayLoading(false)
                    view?.responseMinutesAcculated(minutes)
                },

                {e->
                    view?.displayLoading(false)

                    handleError(e)

                }

            )
    }
}
