// Stand-in for com.facebook.FacebookException: a failed Facebook call.
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)
