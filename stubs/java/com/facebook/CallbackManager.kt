// Stand-in for com.facebook.CallbackManager: hands the Facebook sign-in result (the Intent a run
// returns to the activity, see LoginManager) to the registered callback.
package com.facebook

import android.app.Activity
import android.content.Intent
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import org.json.JSONObject

class CallbackManager private constructor() {

    internal var callback: FacebookCallback<LoginResult>? = null

    /**
     * A result other than RESULT_OK is a cancel; an OK without [LoginManager.EXTRA_ME] an error.
     * The token is "facebook-token-" + the Graph id, so it tells whose it is.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callback
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) return false
        val me = data?.getStringExtra(LoginManager.EXTRA_ME)
        when {
            resultCode != Activity.RESULT_OK -> callback.onCancel()
            me == null -> callback.onError(FacebookException("No account in the sign-in result"))
            else -> callback.onSuccess(LoginResult(AccessToken("facebook-token-" + JSONObject(me).getString("id"), me)))
        }
        return true
    }

    object Factory {
        fun create() = CallbackManager()
    }
}
