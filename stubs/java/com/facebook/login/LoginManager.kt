// Stand-in for com.facebook.login.LoginManager: sign-in asks for an activity result, as the real one
// does; the run answers it with [EXTRA_ME] holding the user's Graph fields as JSON (with "id").
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

object LoginManager {
    const val ACTION_LOGIN = "com.facebook.login.STAND_IN_LOGIN"
    const val REQUEST_CODE = 64206
    const val EXTRA_ME = "me"

    fun getInstance() = this

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.callback = callback
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        activity.startActivityForResult(Intent(ACTION_LOGIN), REQUEST_CODE)
    }
}
