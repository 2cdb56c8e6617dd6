/*
 * Runs the category requests through ServiceGenerator's shared instance: all categories, the
 * user's categories, and saving the user's selection. Each request runs on the io scheduler and
 * delivers its result on the main thread. The loading indicator is shown before subscribing and
 * hidden on success or error, and errors go to the inherited handleError. The view is nullable and
 * cleared by onDestroy, so the safe calls drop any response that arrives after destruction.
 */
package com.melretra.ui.categories

import android.util.Log
import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CategoriesPresenter(view: CategoriesContract.View) : DefaultServiceErrorHandler<CategoriesContract.Presenter>(view),
        CategoriesContract.Presenter {
    override fun start() {
        TODO("not implemented")
    }

    /**
     * Kept apart from the superclass's copy so onDestroy can null it.
     */
    private var view: CategoriesContract.View? = view
    /**
     * Holds only the latest subscription; each request replaces the previous reference.
     */
    private var disposable: Disposable? = null

    override fun getCategories() {
        this.view?.displayLoading(true)
        this.disposable =
                ServiceGenerator.getInstance()
                        .getCategories()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            Log.d("response", response.toString())
                            // The list is delivered before the loading indicator is hidden.
                            this.view?.responseCategories(response)
                            this.view?.displayLoading(false)
                        },
                                { error ->
                                    this.view?.displayLoading(false)
                                    handleError(error)
                                })
    }

    override fun getUserCategories() {
        this.view?.displayLoading(true)
        this.disposable =
                ServiceGenerator.getInstance()
                        .getUserCategories()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            Log.d("response", response.toString())
                            // Same order as getCategories: user categories first, then the
                            // indicator is hidden.
                            this.view?.responseUserCategories(response)
                            this.view?.displayLoading(false)
                        },
                                { error ->
                                    this.view?.displayLoading(false)
                                    handleError(error)
                                })
    }

    override fun saveUserCategories(request: Map<String, Any>) {
        this.view?.displayLoading(true)
        this.disposable =
                ServiceGenerator.getInstance()
                        .postUserCategories(request)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The response body is not used; success alone triggers the
                            // confirmation.
                            this.view?.successSave()
                            this.view?.displayLoading(false)
                        },
                                { error ->
                                    this.view?.displayLoading(false)
                                    handleError(error)
                                })
    }

    override fun onDestroy() {
        // Only the view reference is cleared here.
        this.view = null
    }
}
