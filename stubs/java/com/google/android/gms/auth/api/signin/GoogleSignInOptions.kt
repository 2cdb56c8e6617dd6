// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions: what a sign-in asks for;
// the stand-in always gives e-mail and id token.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor() {

    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this

        fun requestEmail() = this

        fun build() = GoogleSignInOptions()
    }

    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
