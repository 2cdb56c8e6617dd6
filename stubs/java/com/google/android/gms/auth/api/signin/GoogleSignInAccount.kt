// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount: the signed-in Google account.
package com.google.android.gms.auth.api.signin

import android.net.Uri

class GoogleSignInAccount internal constructor(
    val idToken: String?,
    val email: String?,
    val givenName: String?,
    val familyName: String?,
    val photoUrl: Uri?
)
