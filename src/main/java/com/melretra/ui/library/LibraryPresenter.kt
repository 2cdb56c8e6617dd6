/*
 * Connects the library screen's view to the REST service. Each presenter method builds an RxJava
 * chain from ServiceGenerator.getInstance(), runs the request on the io scheduler and delivers the
 * result on the Android main thread. Fetch calls pass their response to the view. Mutation calls,
 * such as favorites, listen later, downloads and play, ignore the success value, and every shown
 * chain routes errors to handleError from DefaultServiceErrorHandler. The two delete methods first
 * remove matching rows from the default Realm inside a transaction and then tell the server. All
 * callbacks share the view reference, which onDestroy clears.
 */
package com.melretra.ui.library

import android.util.Log
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.Podcast
import com.melretra.models.Show
import com.melretra.models.SubscriptionsShows
import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.util.ArrayList

class LibraryPresenter(
    view: LibraryContract.View
)  : DefaultServiceErrorHandler<LibraryContract.Presenter>(view),
    LibraryContract.Presenter {

    /**
     * Held as nullable so onDestroy can release it; every callback reaches it through a safe call,
     * so a response that arrives after onDestroy goes to no view.
     */
    private var view : LibraryContract.View? = view
    /**
     * Reassigned by every request method, so it only refers to the subscription started most
     * recently.
     */
    private lateinit var disposable: Disposable

    init {
        // Registers this presenter with the view during construction, so the view can call back
        // into it before any request has been made.
        view.setPresenter(this)
    }


    override fun getListenerLaterEpisodes() {
         disposable = ServiceGenerator.getInstance()
            .getListenerLaterEpisodes()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response: ArrayList<Podcast> ->
                    Log.d("response", response.toString())
                    // Runs on the main thread because of observeOn above, so the view may update
                    // UI widgets directly from here.
                    view?.responseEpisodes(response)
                }
            ) { throwable: Throwable -> handleError(throwable) }


    }

    override fun playEpisode(episodeId : String) {
       // The success lambda is empty, so the only visible outcome of this request comes from
       // handleError when it fails.
       disposable = ServiceGenerator.getInstance()
            .playEpisode(episodeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                }
            ) { throwable: Throwable -> handleError(throwable) }
    }

    override fun addFavorite(contentId : String, contentType : String) {
       disposable = ServiceGenerator.getInstance()
            .addFavorite(contentId,contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                }
            ) { throwable: Throwable -> handleError(throwable) }
    }

    override fun addListenerLater(contentId : String, contentType : String) {
      disposable = ServiceGenerator.getInstance()
            .addListenerLater(contentId,contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                }
            ) { throwable: Throwable -> handleError(throwable) }
    }

    override fun removeFavorite(contentId : String, contentType: String) {
     disposable = ServiceGenerator.getInstance()
            .removeFavorite(contentId,contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                }
            ) { throwable: Throwable -> handleError(throwable) }
    }

    override fun removeListenerLater(contentId: String, contentType: String) {
      disposable = ServiceGenerator.getInstance()
            .removeListenerLater(contentId,contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                }
            ) { throwable: Throwable -> handleError(throwable) }
    }

    /**
     * Removes the episode from listen later both in the local ListenLaterEpisode rows and on the
     * server.
     */
    override fun deletedListenerLater(contentId: String, contentType: String) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            // Deletes every local row whose episodeId equals contentId; if none match, the result
            // is empty, nothing is removed, and the server call below still runs.
            realm.where(ListenLaterEpisode::class.java).equalTo("episodeId", contentId).findAll().deleteAllFromRealm()
        }
        // Reuses removeListenerLater, so the server request and its error handling match a direct
        // removal; a server failure does not bring back the rows already deleted above.
        removeListenerLater(contentId, contentType)
    }

    /**
     * Unsubscribes from the show both in the local SubscriptionsShows row and on the server.
     */
    override fun deletedSubscription(show: Show) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            // Matches local rows on show.uuid, the same value sent to the server below.
            realm.where(SubscriptionsShows::class.java).equalTo("uuid", show.uuid).findAll().deleteAllFromRealm()
        }
        // Sends the show's uuid with the fixed content type "SHOW"; as with the other mutations,
        // success is ignored and errors go to handleError.
        disposable = ServiceGenerator.getInstance()
            .unsubscribe(show.uuid, "SHOW")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                }
            ) { throwable: Throwable -> handleError(throwable) }
    }

    override fun addDownloaded(contentId : String, contentType: String) {
       disposable = ServiceGenerator.getInstance()
            .addDownloaded(contentId,contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                }
            ) { throwable: Throwable -> handleError(throwable) }
    }

    override fun removeDownloaded(contentId : String, contentType: String) {
     disposable = ServiceGenerator.getInstance()
            .removeDownloaded(contentId,contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                }
            ) { throwable: Throwable -> handleError(throwable) }
    }

    override fun getSubscribedShows() {
       disposable = ServiceGenerator.getInstance()
            .getSubscribedShows()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response: ArrayList<Show> ->
                    Log.d("response", response.toString())
                    // Hands the list of subscribed shows to the view on the main thread, unless
                    // onDestroy has already cleared it.
                    view?.responseShows(response)
                }
            ) { throwable: Throwable -> handleError(throwable) }
    }

    override fun newsEpisodesCount() {
        disposable = ServiceGenerator.getInstance()
            .newsEpisodesCount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(

                { response: Int ->
                    Log.d("response", response.toString())
                    // Passes the count of new episodes to the view as a plain Int, unless
                    // onDestroy has already cleared the view.
                    view?.responseNewEpisodesCount(response)
                }
            ) { throwable: Throwable -> handleError(throwable) }
    }


    override fun start() {
        TODO("not implemented")
    }

    override fun onDestroy() {
        // Clearing the view makes later callbacks no-ops through their safe calls, but the
        // requests themselves keep running.
        view = null
    }

}
