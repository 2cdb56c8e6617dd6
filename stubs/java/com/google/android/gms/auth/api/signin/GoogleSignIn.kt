// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn: the account comes from the
// result Intent of the sign-in request ([EXTRA_EMAIL] and the other extras); without an e-mail
// the sign-in counts as cancelled (ApiException, status SIGN_IN_CANCELLED).
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.STAND_IN_SIGN_IN"
    const val EXTRA_EMAIL = "email"
    const val EXTRA_GIVEN_NAME = "givenName"
    const val EXTRA_FAMILY_NAME = "familyName"
    const val EXTRA_PHOTO_URL = "photoUrl"
    const val SIGN_IN_CANCELLED = 12501

    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    /** The id token is "google-token-" + the e-mail, so it tells whose it is. */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL) ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        return Tasks.forResult(GoogleSignInAccount("google-token-$email", email, data.getStringExtra(EXTRA_GIVEN_NAME),
            data.getStringExtra(EXTRA_FAMILY_NAME), data.getStringExtra(EXTRA_PHOTO_URL)?.let(Uri::parse)))
    }
}
