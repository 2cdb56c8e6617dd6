// Stand-in for com.facebook.login.LoginResult: a successful Facebook sign-in.
package com.facebook.login

import com.facebook.AccessToken

class LoginResult internal constructor(val accessToken: AccessToken)
