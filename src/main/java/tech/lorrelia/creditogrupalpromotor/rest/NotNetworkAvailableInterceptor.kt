/*
 * Makes OkHttp answer from the cache only when the device is offline or the offline preference is
 * set, accepting cached entries up to 48 hours stale. Any other response passes through unchanged.
 */
package tech.lorrelia.creditogrupalpromotor.rest

import com.melretra.App
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_MODE_OFFLINE
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class NotNetworkAvailableInterceptor() :
    Interceptor {

    // Override intercept method
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        if (!App.applicationContext().isNetworkAvailable() || ModelPreferences(App.applicationContext()).getValueBoolean(
                PREFS_MODE_OFFLINE)) {
            val maxStale = 60 * 60 * 48 // 48 hours
            request = request.newBuilder()
                .header("Cache-Control", "public, only-if-cached, max-stale=$maxStale")
                .removeHeader("Pragma")
                .build()
        }

        val response = chain.proceed(request)
        // When both are null, the request produced no real response, which can happen with
        // only-if-cached and no stored entry. This is turned into the exception.
        return if (response.networkResponse() == null && response.cacheResponse() == null) {
            throw NotNetworkAvailableException()
        } else {
            response
        }

    }
}
