/*
 * Turns a failed service call into feedback on the given BaseView. handleError dispatches on the
 * throwable's type: HTTP errors have their body parsed into ServerError, missing-network errors
 * pick a message based on the offline-mode preference, and anything else gets a generic toast. The
 * class is open, so each handler can be overridden.
 */
package com.melretra.rest

import android.util.Log
import com.melretra.App
import com.melretra.BaseView
import com.melretra.R
import com.melretra.models.ServerError
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_MODE_OFFLINE
import java.io.IOException
import retrofit2.HttpException
import tech.lorrelia.creditogrupalpromotor.rest.NotNetworkAvailableException

open class DefaultServiceErrorHandler<T>(private val view: BaseView<T>) : ServiceErrorHandler {

    override fun handleUnknownException(error: Throwable) {
        view.displayToast("Se present\u00f3 un error, por favor intenta m\u00e1s tarde")
    }

    override fun handleHttpError(error: HttpException) {
        val responseBody = error.response()?.errorBody()

        // Reuses the Retrofit instance's own converter so the error body is parsed exactly like
        // normal response models.
        val errorConverter = ServiceGenerator.client.responseBodyConverter<ServerError>(ServerError::class.java, arrayOfNulls<Annotation>(0))

        try {

            val serverError: ServerError? = errorConverter.convert(responseBody!!)
            Log.i("", "ERROR: ${serverError?.errorDescription}")

            // Only an error code of exactly "invalid_token" clears the session, and that case
            // shows no toast.
            if(serverError?.error.equals("invalid_token")) {
               App.applicationContext().removeSession()
            } else {
                view.displayToast(serverError?.errorDescription ?: throw NullPointerException())
            }

        } catch (e: IOException) {
            Log.e("ERROR", "Can't convert error to ErroresResponse")
            e.printStackTrace()
            view.displayToast("Error al evaluar la respuesta del servicio")
        }

    }

    override fun handleNotNetworkAvailableException(error: NotNetworkAvailableException) {
        val model : ModelPreferences = ModelPreferences(App.applicationContext())
        // The same exception gives an offline-mode message when PREFS_MODE_OFFLINE is true, and
        // the internet error otherwise.
        if(model.getValueBoolean(PREFS_MODE_OFFLINE)){
            view.displayToast(App.applicationContext().getString(R.string.mode_offline))
        }else {
            view.displayToast(App.applicationContext().getString(R.string.internet_error))
        }

    }

    /**
     * Any throwable that is neither an HttpException nor a NotNetworkAvailableException falls
     * through to the generic toast.
     */
    fun handleError(error: Throwable) {
        when (error) {
            is HttpException -> this.handleHttpError(error)
            is NotNetworkAvailableException -> this.handleNotNetworkAvailableException(error)
            else -> this.handleUnknownException(error)
        }
    }
}
