// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient: gives the Intent that asks
// for the sign-in; the run answers it (see GoogleSignIn).
package com.google.android.gms.auth.api.signin

import android.content.Intent

class GoogleSignInClient internal constructor() {
    val signInIntent get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
}
