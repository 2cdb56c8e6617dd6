// Stand-in for com.facebook.AccessToken: the signed-in user's token; it also keeps the user's Graph
// fields (JSON) that the sign-in result supplied, for GraphRequest.
package com.facebook

class AccessToken internal constructor(val token: String, internal val me: String)
