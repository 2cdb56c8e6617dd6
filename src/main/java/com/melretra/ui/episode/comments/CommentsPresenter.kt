/*
 * Runs comment and reply requests through ServiceGenerator with RxJava. Network work runs on the
 * io scheduler, and results are delivered on the Android main thread to the view's response
 * callbacks. Construction registers the presenter with its view. onDestroy clears the view
 * reference, so later results reach no view because of the safe calls. Every failure is passed to
 * handleError from DefaultServiceErrorHandler. Only getComments and getReplies toggle the loading
 * indicator.
 */
package com.melretra.ui.episode.comments

import android.util.Log

import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.episode.comments.CommentsContract.Presenter
import com.melretra.ui.episode.comments.CommentsContract.View

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CommentsPresenter(view: View) :
    DefaultServiceErrorHandler<Presenter>(view), Presenter {

    /**
     * This is kept as a nullable copy of the constructor parameter so that onDestroy can clear it.
     * Every callback reaches it through ?. so that it does not crash after teardown.
     */
    private var view: View? = view
    /**
     * Holds only the most recent subscription, because each request replaces it.
     */
    private var disposable: Disposable? = null

    init {
        // Done at construction, so the view holds its presenter before any request can be made.
        view.setPresenter(this)
    }

    override fun sendComment(request: Map<String, Any>) {

        disposable =
            ServiceGenerator.getInstance().sendComment(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        Log.d("response", response.toString())
                        view?.responseSaveComment(response)
                    }
                ) { error -> handleError(error) }
    }

    override fun getComments(contentUuid: String, page: Int, size: Int) {

        // Turned on before the request and turned off in both the success branch and the error
        // branch, so a failed load does not leave the indicator showing.
        view?.displayLoading(true)

        disposable =
            ServiceGenerator.getInstance().getComments(contentUuid, page, size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        Log.d("response", response.toString())
                        view?.displayLoading(false)
                        view?.responseComments(response)
                    }
                ) { error ->
                    view?.displayLoading(false)
                    handleError(error)
                }
    }

    override fun getReplies(commentUuid: String, page: Int, size: Int) {

        view?.displayLoading(true)

        disposable =
            ServiceGenerator.getInstance().getReplies(commentUuid, page, size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        Log.d("response", response.toString())
                        view?.displayLoading(false)
                        view?.responseReplies(response)
                    }
                ) { error ->
                    view?.displayLoading(false)
                    handleError(error)
                }
    }

    override fun sendReply(request: Map<String, Any>) {

        disposable =
            ServiceGenerator.getInstance().sendReply(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        Log.d("response", response.toString())
                        view?.responseSaveReply(response)
                    }
                ) { error -> handleError(error) }
    }

    override fun deleteComment(commentUuid: String) {

        // The success handler is empty, so the view is never told that a deletion succeeded. Only
        // failures reach handleError.
        disposable =
            ServiceGenerator.getInstance().deleteComment(commentUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {},
                    { error -> handleError(error) }
                )
    }

    override fun deleteReply(replyUuid: String) {

        disposable =
            ServiceGenerator.getInstance().deleteReply(replyUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {},
                    { error -> handleError(error) }
                )
    }

    override fun start() {

    }

    override fun onDestroy() {
        // Subscriptions still running keep going, but their results are dropped by the safe calls
        // on view.
        view = null
    }
}
