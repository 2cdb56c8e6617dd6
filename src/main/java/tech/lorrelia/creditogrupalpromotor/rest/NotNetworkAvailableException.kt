/*
 * IOException raised when a request gets neither a network response nor a cached one.
 */
package tech.lorrelia.creditogrupalpromotor.rest

import java.io.IOException

class NotNetworkAvailableException(private val errorMessage: String = "Not network network available") :
    IOException(errorMessage)
