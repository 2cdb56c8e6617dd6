/*
 * Builds the Retrofit services for the REST API: createService puts together an OkHttp client and
 * a Retrofit instance that share one Jackson mapper and one disk cache and return calls as RxJava
 * 2 types. getInstance keeps one ApiInterface built this way, and client exposes the Retrofit from
 * the latest createService call. Requests pass through a logger, a network check and a header
 * interceptor that adds the stored access token.
 */
package com.melretra.rest

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import android.content.pm.ApplicationInfo
import com.melretra.App
import com.melretra.models.AccessToken
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_ACCESS_TOKEN
import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory
import tech.lorrelia.creditogrupalpromotor.rest.NotNetworkAvailableInterceptor

class ServiceGenerator {

    companion object {

        /**
         * Every service built by createService resolves its relative paths against this base URL;
         * the system property melretra.api.url points it at another server (the stand-in backend).
         */
        private var API_BASE_URL = System.getProperty("melretra.api.url", "https://gw.app.example")

        private var df = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        /**
         * Shared by every service; unknown JSON fields are skipped instead of failing, and the
         * Kotlin module lets Jackson fill Kotlin constructor parameters.
         */
        private var om: ObjectMapper = ObjectMapper()
                .setDateFormat(df).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).registerKotlinModule()

        private lateinit var builder: Retrofit.Builder

        private lateinit var httpClient: OkHttpClient.Builder

        private var retrofit: Retrofit? = null

        private var cacheSizeBytes: Long = 1024 * 1024 * 5 // 5 MB

        @Volatile
        private var apiInstance: ApiInterface? = null

        val cacheSize: Long
            get() = cacheSizeBytes

        /**
         * Created when the companion is first used, so App.applicationContext() must already work
         * by then; every client built here shares this one cache.
         */
        val myCache: Cache = Cache(App.applicationContext().cacheDir, cacheSizeBytes)

        /**
         * Throws until createService has run once; after any later createService call it returns
         * that newer Retrofit.
         */
        val client: Retrofit
            get() {
                return retrofit!!
            }


        /**
         * The unlocked check skips the lock once the instance exists; the second check inside
         * synchronized stops two threads that both saw null from building two services.
         */
        fun getInstance(): ApiInterface {
            if (apiInstance == null) {
                synchronized(this) {
                    if (apiInstance == null) {
                        apiInstance = createService(ApiInterface::class.java)
                    }
                }
            }
            return apiInstance!!
        }


        fun <S> createService(serviceClass: Class<S>): S {
            httpClient = OkHttpClient.Builder()
            builder = Retrofit.Builder()
                    .baseUrl(API_BASE_URL)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(JacksonConverterFactory.create(om))

            val interceptor = HttpLoggingInterceptor()
            // Bodies carry tokens and personal data, so only a debuggable build logs them.
            interceptor.level = if (App.applicationContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
                HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            // Application interceptors run in the order added, so the logger sees each request
            // before the last interceptor adds Accept, Content-type and Authorization.
            httpClient.addInterceptor(interceptor)
            httpClient.addInterceptor(NotNetworkAvailableInterceptor())

            httpClient.addNetworkInterceptor { chain ->
                chain.proceed(chain.request())
                        .newBuilder()
                        .header("Cache-Control", "public, max-age=3")
                        .removeHeader("Pragma")
                        .build()
            }

            httpClient.cache(myCache)

            // The token is read from preferences on every request, so a token saved or cleared
            // later applies to the next call; with none stored, no Authorization header is sent.
            httpClient.addInterceptor { chain ->
                val requestBuilder = chain.request().newBuilder()
                        .header("Accept", "application/json")
                        .header("Content-type", "application/json")

                val prefs = ModelPreferences(App.applicationContext())
                val accessToken = prefs.getObject(PREFS_ACCESS_TOKEN, AccessToken::class.java)
                if(accessToken != null){
                    requestBuilder.addHeader("Authorization", "Bearer ${accessToken.accessToken}")
                }

                chain.proceed(requestBuilder.build())
            }

            val client = httpClient.build()
            retrofit = builder.client(client).build()
            return retrofit!!.create(serviceClass)
        }
    }
}
