/*
 * Presenter for the home screen that turns view requests into calls on the shared ServiceGenerator
 * client and hands the results back to the view. Each request runs on the Rx io scheduler and
 * delivers on the Android main thread, so view callbacks always run on the UI thread. Failures
 * from every request go to handleError from the base handler. The view reference is shared by all
 * callbacks and cleared by onDestroy, after which responses are dropped through safe calls.
 */
package com.melretra.ui.home

import android.util.Log
import com.melretra.models.MinutesNotSaved
import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

/**
 * The same view goes both to the base error handler and to this presenter's own field, so errors
 * and results reach the same screen.
 */
class HomePresenter(view: HomeContract.View) : DefaultServiceErrorHandler<HomeContract.Presenter>(view), HomeContract.Presenter {


    /**
     * Nullable so onDestroy can detach the screen; every callback uses ?. on it, so a response
     * arriving after detach does nothing.
     */
    private var view: HomeContract.View? = null
    /**
     * Each request method overwrites this, so it only ever refers to the subscription of the most
     * recently started request.
     */
    private var disposable: Disposable? = null

    /**
     * The view is stored before setPresenter runs, so any request the view starts from inside
     * setPresenter already has a view to report to.
     */
    init {
        this.view = view
        view.setPresenter(this)
    }

    override fun start() {
        TODO("not implemented")
    }

    /**
     * Null sort arguments fall back to server values, e.g. getAllEpisodes(0, 20, null, null) asks
     * for page 0 of 20 ordered by REPRODUCTIONS DESC; loading is shown first and cleared on both
     * success and error.
     */
    override fun getAllEpisodes(page: Int, size: Int, orderBy: String?, orderType: String?) {
        view?.displayLoading(true)

        disposable = ServiceGenerator.getInstance()
                .getAllEpisodes(page, size, orderBy ?: "REPRODUCTIONS", orderType ?: "DESC")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The logged text comes from the response object's toString.
                    Log.d("response", it.toString())
                    view?.responseEpisodes(it)
                    view?.displayLoading(false)
                }, {
                    view?.displayLoading(false)
                    handleError(it)
                })

    }

    /**
     * Unlike getAllEpisodes, no loading indicator is shown or hidden for this request.
     */
    override fun getShowsByUser(page: Int, size: Int) {
        disposable = ServiceGenerator.getInstance()
                .getShowsByUser(page, size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d("response", it.toString())
                    view?.responseShows(it)
                }, {
                    handleError(it)
                })

    }

    /**
     * Precondition: orderBy must be non-null, because the !! throws NullPointerException on the
     * calling thread before any request is built.
     */
    override fun getEpisodesByUser(page: Int, size: Int, orderBy: String?) {
        disposable = ServiceGenerator.getInstance()
                .getEpisodesByUser(page, size, orderBy!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d("response", it.toString())
                    // Results land in the same view callback as getAllEpisodes, so the view cannot
                    // tell the two sources apart by callback alone.
                    view?.responseEpisodes(it)
                }, {
                    handleError(it)
                })

    }

    /**
     * The success handler is empty: the view gets no confirmation, and only failures surface,
     * through handleError.
     */
    override fun playEpisode(episodeId: String) {
        disposable = ServiceGenerator.getInstance()
                .playEpisode(episodeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                }, {
                    handleError(it)
                })

    }

    /**
     * As with playEpisode, only errors reach the view.
     */
    override fun addFavorite(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance()
                .addFavorite(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                }, {
                    handleError(it)
                })

    }

    override fun addListenerLater(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance()
                .addListenerLater(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                }, {
                    handleError(it)
                })

    }

    override fun getProfileUser() {
        disposable = ServiceGenerator.getInstance()
                .getProfileUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d("response", it.toString())
                    view?.responseProfileUser(it)
                }, {
                    handleError(it)
                })

    }

    override fun removeFavorite(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance()
                .removeFavorite(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                }, {
                    handleError(it)
                })

    }

    override fun removeListenerLater(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance()
                .removeListenerLater(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                }, {
                    handleError(it)
                })

    }

    /**
     * Mirrors getAllEpisodes: loading is hidden on both paths so the indicator cannot stay on
     * after a failure.
     */
    override fun getCategories() {
        view?.displayLoading(true)

        disposable = ServiceGenerator.getInstance()
                .getCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d("response", it.toString())
                    view?.responseCategories(it)
                    view?.displayLoading(false)
                }, {
                    view?.displayLoading(false)
                    handleError(it)
                })
    }

    override fun getDownloadedEpisodes() {
        disposable = ServiceGenerator.getInstance()
                .getDownloadedEpisodes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d("response downl", it.toString())
                    view?.responseDownladedEpisodes(it)
                }, {
                    handleError(it)
                })
    }

    /**
     * Fetches a fixed first page of 10 episodes ordered by CREATION_DATE with no order type, and
     * delivers them to responseDest rather than responseEpisodes.
     */
    override fun getDest() {
        disposable = ServiceGenerator.getInstance()
                .getAllEpisodes(0, 10, "CREATION_DATE")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d("response dest", it.toString())
                    view?.responseDest(it)
                }, {
                    handleError(it)
                })

    }

    override fun addDownloaded(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance()
                .addDownloaded(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                }, {
                    handleError(it)
                })

    }

    override fun removeDownloaded(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance()
                .removeDownloaded(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                }, {
                    handleError(it)
                })

    }

    /**
     * Minutes are sent as a Double, so 5 becomes 5.0; no view callback is made on success.
     */
    override fun saveMinutes(uuid: String, uuidShow: String, minutes: Int) {
        disposable = ServiceGenerator.getInstance()
                .accumulations(uuid, uuidShow, minutes.toDouble())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Once the server has the minutes, drop the locally pending copy
                    val realm = Realm.getDefaultInstance()
                    // findFirst returns null when no pending record exists for this uuid, which
                    // the check below handles.
                    val minutesNotSaved = realm.where(MinutesNotSaved::class.java).equalTo("uuid", uuid).findFirst()

                    if (minutesNotSaved != null) {
                        // Realm allows deletes only inside a write transaction, which
                        // executeTransaction opens and commits around the delete.
                        realm.executeTransaction { minutesNotSaved.deleteFromRealm() }
                    }
                }, {
                    handleError(it)
                });

    }

    override fun notificationsCount() {
        disposable = ServiceGenerator.getInstance()
                .notificationsCount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d("response", it.toString())
                    view?.responseNotificationsCount(it)
                }, {
                    handleError(it)
                })

    }

    /**
     * Only the view reference is cleared: requests already running still complete, and their view
     * callbacks become no-ops, while saveMinutes, which does not touch the view, still removes its
     * local record.
     */
    override fun onDestroy() {
        view = null

    }
}
