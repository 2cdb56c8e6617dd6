// Stand-in for com.facebook.GraphRequest and GraphResponse: a "me" request answers with the user's
// fields (JSON) that the sign-in result supplied.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class GraphRequest private constructor(private val accessToken: AccessToken, private val callback: GraphJSONObjectCallback) {

    var parameters = Bundle()

    /** Answers on this thread's looper when it has one, as the real reply arrives on the main thread. */
    fun executeAsync() {
        val answer = Runnable { callback.onCompleted(JSONObject(accessToken.me), GraphResponse()) }
        Looper.myLooper()?.let { Handler(it).post(answer) } ?: answer.run()
    }

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse)
    }

    companion object {
        fun newMeRequest(accessToken: AccessToken, callback: GraphJSONObjectCallback) = GraphRequest(accessToken, callback)
    }
}

class GraphResponse internal constructor()
