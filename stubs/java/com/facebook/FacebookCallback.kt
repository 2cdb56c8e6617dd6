// Stand-in for com.facebook.FacebookCallback: the outcome of a Facebook sign-in.
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)

    fun onCancel()

    fun onError(error: FacebookException)
}
