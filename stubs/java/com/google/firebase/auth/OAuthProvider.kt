// Stand-in for com.google.firebase.auth.OAuthProvider: only its builder is made by the app, never used.
package com.google.firebase.auth

class OAuthProvider private constructor() {

    class Builder internal constructor(val providerId: String)

    companion object {
        fun newBuilder(providerId: String) = Builder(providerId)
    }
}
