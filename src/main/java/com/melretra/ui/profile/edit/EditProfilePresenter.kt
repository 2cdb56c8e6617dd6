/*
 * Runs the edit-profile network calls from ServiceGenerator on the io scheduler and delivers their
 * results on the Android main thread to a view it can drop. Both calls store their subscription in
 * the one disposable field, and failures go to the inherited handleError.
 */
package com.melretra.ui.profile.edit

import android.util.Log
import com.melretra.rest.DefaultServiceErrorHandler
import com.melretra.rest.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class EditProfilePresenter(view: EditProfileContract.View) : DefaultServiceErrorHandler<EditProfileContract.Presenter>(view), EditProfileContract.Presenter {

    /**
     * Nullable so onDestroy can release the activity; every callback goes through view?. and does
     * nothing once it is null.
     */
    private var view: EditProfileContract.View? = view
    private var disposable: Disposable? = null

    override fun updateAccount(request: Map<String, Any>) {

        view?.displayLoading(true)
        val service = ServiceGenerator.getInstance()
        disposable =
            service.updateAccount(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d("response", it.toString())
                    // Only code "0" counts as success and starts the user refresh, yet the server
                    // message is shown either way: code "1" shows its message but leaves the
                    // stored user unchanged.
                    if (it.code == "0") view?.updateSuccess()
                    view?.displayToast(it.message)
                    view?.displayLoading(false)
                }) {
                    view?.displayLoading(false)
                    handleError(it)
                }

    }

    override fun getUserInfo(username: String) {
        val service = ServiceGenerator.getInstance()

        disposable =
            service.getUserInfo(username)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d("response", it.toString())
                    view?.responseUserInfo(it)
                }) {
                    handleError(it)
                }

    }

    override fun start() {
        TODO("not implemented")
    }

    override fun onDestroy() {
        view = null
    }
}
