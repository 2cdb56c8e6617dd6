// Stand-in for com.google.firebase.auth.FirebaseAuth: only obtained by the app, never used to sign in.
package com.google.firebase.auth

class FirebaseAuth private constructor() {

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance() = instance
    }
}
