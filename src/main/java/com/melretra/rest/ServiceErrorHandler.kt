/*
 * Callbacks for three failure kinds: an unknown throwable, an HTTP error, and an unavailable
 * network.
 */
package com.melretra.rest

import retrofit2.HttpException
import tech.lorrelia.creditogrupalpromotor.rest.NotNetworkAvailableException

interface ServiceErrorHandler {

    fun handleUnknownException(error: Throwable)

    fun handleHttpError(error: HttpException)

    fun handleNotNetworkAvailableException(error: NotNetworkAvailableException)
}
