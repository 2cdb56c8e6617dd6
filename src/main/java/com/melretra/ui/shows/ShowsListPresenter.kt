/*
 * Fetches pages of shows and sends favorite additions and removals to the server through RxJava,
 * running each request on the IO scheduler and delivering results on the main thread. Page results
 * go to the view's responseShows. Failures go to handleError from the base error handler, and a
 * failed page also ends the view's loading state. onDestroy clears the view reference, so results
 * that arrive later reach no view.
 */
package com.melretra.ui.shows

import android.util.Log
import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ShowsListPresenter(view: ShowsListContract.View) :
    DefaultServiceErrorHandler<ShowsListContract.Presenter>(view),
    ShowsListContract.Presenter {

    private var view: ShowsListContract.View? = view
    /**
     * Holds only the latest subscription, because each request overwrites it.
     */
    private lateinit var disposable: Disposable

    override fun start() {
        TODO("not implemented")
    }

    override fun onDestroy() {
        view = null
    }

    override fun getShows(page: Int, size: Int) {
        // Pages are requested sorted by title in ascending order.
        disposable =
                ServiceGenerator.getInstance().getAllShows(page, size, "TITLE", "ASC")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        Log.d("response", it.toString())
                        view?.responseShows(it)
                    }, Consumer {
                        // Ends the view's loading, so a page that failed can be asked for again.
                        view?.displayLoading(false)
                        handleError(it)
                    })
    }

    override fun addFavorite(contentId: String, contentType: String) {
        // A successful call needs no view update, since the activity has already changed the local
        // store and shown its message.
        disposable =
                ServiceGenerator.getInstance().addFavorite(contentId, contentType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action {

                    }, Consumer {
                        handleError(it)
                    })
    }

    override fun removeFavorite(contentId: String, contentType: String) {
        disposable =
                ServiceGenerator.getInstance().removeFavorite(contentId, contentType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action {

                    }, Consumer {
                        handleError(it)
                    })
    }
}
