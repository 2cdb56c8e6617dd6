/*
 * Forwards an episode-category screen's actions to remote service calls and sends fetched episode
 * lists back to that screen. Each method gets a request from ServiceGenerator's shared instance,
 * runs it on the io scheduler, moves the result to the Android main thread, and sends any error to
 * the inherited handleError. Building the presenter registers it with the view, and onDestroy
 * detaches the view so later results are dropped. Only getRecentEpisodes and getTop pass data to
 * the view.
 */
package com.melretra.ui.categories.episodes

import android.util.Log

import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

/**
 * The same view is also given to the DefaultServiceErrorHandler base, whose handleError receives
 * every failure from the requests below.
 */
class EpisodesCategoryPresenter (view: EpisodesCategoryContract.View) : DefaultServiceErrorHandler<EpisodesCategoryContract.Presenter>(view),
    EpisodesCategoryContract.Presenter {

    /**
     * Nullable so onDestroy can clear it, and every callback reads it through a safe call, so a
     * result that arrives after detaching updates nothing.
     */
    private var view: EpisodesCategoryContract.View? = null

    /**
     * Each request overwrites this field, so it refers only to the most recently started
     * subscription.
     */
    private var disposable: Disposable? = null

    init {
        this.view = view
        // The presenter registers itself with the view during construction, so the view can call
        // it as soon as this object exists.
        view.setPresenter(this)
    }

    override fun start() {
    }

    override fun getRecentEpisodes(category: String, page: Int, size: Int, orderBy: String?, orderType: String?) {
        // orderBy is forced non-null here, so passing null throws before any request is made.
        disposable = ServiceGenerator.getInstance().getEpisodesByCategory(category, page, size, orderBy!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                Log.d("response", response.toString())
                // observeOn above puts this callback on the main thread, so the view can touch its
                // widgets directly.
                view?.responseEpisodes(response)
            },
                { error -> this@EpisodesCategoryPresenter.handleError(error) })
    }

    override fun addFavorite(contentId: String, contentType: String) {
        // Success is handled by an empty Action, so the screen gets no confirmation and only
        // failures have any effect.
        disposable = ServiceGenerator.getInstance().addFavorite(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
            },
                { error -> this@EpisodesCategoryPresenter.handleError(error) })
    }

    override fun addListenerLater(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addListenerLater(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
            },
                { error -> this@EpisodesCategoryPresenter.handleError(error) })
    }

    override fun removeFavorite(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeFavorite(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
            },
                { error -> this@EpisodesCategoryPresenter.handleError(error) })
    }

    override fun removeListenerLater(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeListenerLater(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
            },
                { error -> this@EpisodesCategoryPresenter.handleError(error) })
    }

    override fun getTop(category: String) {
        disposable = ServiceGenerator.getInstance().getTop(category)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                Log.d("response", response.toString())
                // Top results go through the same responseEpisodes callback as paged results, so
                // the view gets both kinds through one method.
                view?.responseEpisodes(response)
            },
                { error -> this@EpisodesCategoryPresenter.handleError(error) })
    }

    override fun playEpisode(episodeId: String) {
        disposable = ServiceGenerator.getInstance().playEpisode(episodeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
            },
                { error -> this@EpisodesCategoryPresenter.handleError(error) })
    }

    override fun addDownloaded(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().addDownloaded(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
            },
                { error -> this@EpisodesCategoryPresenter.handleError(error) })
    }

    override fun removeDownloaded(contentId: String, contentType: String) {
        disposable = ServiceGenerator.getInstance().removeDownloaded(contentId, contentType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
            },
                { error -> this@EpisodesCategoryPresenter.handleError(error) })
    }

    override fun onDestroy() {
        // Clearing the view does not stop running requests. Their responses are still logged, but
        // the safe calls skip delivering them.
        view = null
    }
}
