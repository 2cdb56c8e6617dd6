/*
 * Sends the episode screen's actions to the backend through the ServiceGenerator singleton and
 * reports results back to the view. Every request uses the same chain: it is subscribed on the io
 * scheduler and observed on the Android main thread, and any error goes to handleError inherited
 * from DefaultServiceErrorHandler. Only getEpisode hands a value to the view. The other calls
 * ignore success with an empty Action.
 */
package com.melretra.ui.episode

import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class EpisodePresenter(view: EpisodeContract.View):
        DefaultServiceErrorHandler<EpisodeContract.Presenter>(view), EpisodeContract.Presenter{

    /**
     * A nullable copy of the constructor view, kept apart from the one given to the base class so
     * onDestroy can clear it. getEpisode reads it with ?., so a response that arrives after
     * onDestroy does nothing.
     */
    private var view: EpisodeContract.View? = view
    /**
     * Holds only the subscription of the most recent request, because each call overwrites it.
     * Being lateinit, reading it before any request has run throws.
     */
    private lateinit var disposable: Disposable

    override fun addFavorite(contentId: String, contentType: String) {
        // subscribeOn runs the request on the io pool and observeOn moves both callbacks to the
        // main thread. The empty Action means a successful completion has no visible effect.
        disposable = ServiceGenerator.getInstance().addFavorite(contentId, contentType)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(Action {  }, Consumer { throwable -> handleError(throwable) })

    }

    override fun addListenerLater(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addListenerLater(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {  }, Consumer { throwable -> handleError(throwable) })
    }

    override fun removeFavorite(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeFavorite(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {  }, Consumer { throwable -> handleError(throwable) })

    }

    override fun removeListenerLater(contentId: String, contentType: String){
        disposable = ServiceGenerator.getInstance().removeListenerLater(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {  }, Consumer { throwable -> handleError(throwable) })
    }

    /**
     * Takes only the episode id, with no content type. As with the toggles, success is ignored and
     * only failures reach handleError.
     */
    override fun playEpisode(episodeId: String) {
        disposable = ServiceGenerator.getInstance().playEpisode(episodeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {  }, Consumer { throwable -> handleError(throwable) })
    }

    override fun addLike(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addLike(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {  }, Consumer { throwable -> handleError(throwable) })
    }

    override fun removeLike(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeLike(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {  }, Consumer { throwable -> handleError(throwable) })
    }

    override fun addDislike(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addDislike(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {  }, Consumer { throwable -> handleError(throwable) })

    }

    override fun removeDislike(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeDislike(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {  }, Consumer { throwable -> handleError(throwable) })
    }

    /**
     * The only request whose success value is used. The emitted Podcast goes to episodeResponse on
     * the main thread and is skipped if the view has been cleared.
     */
    override fun getEpisode(episodeUuid: String) {
        disposable = ServiceGenerator.getInstance().getEpisode(episodeUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { episodeRequest ->
                    view?.episodeResponse(episodeRequest)
                }, Consumer { throwable ->
                    handleError(throwable)
                }
        )
    }

    override fun addDownloaded(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addDownloaded(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action { }, Consumer { throwable -> handleError(throwable) })
    }

    override fun removeDownloaded(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeDownloaded(contentId, contentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {}, Consumer { throwable -> handleError(throwable) })
    }

    override fun start() {
        TODO("not implemented")
    }

    /**
     * Drops only this class's own view reference. The view passed to DefaultServiceErrorHandler is
     * held separately and is not touched here.
     */
    override fun onDestroy() {
        this.view = null
    }
}
