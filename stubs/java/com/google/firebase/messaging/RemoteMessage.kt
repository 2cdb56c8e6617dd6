// Stand-in for com.google.firebase.messaging.RemoteMessage: a push message, built by the run that
// delivers it.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null, val from: String? = null) {

    class Notification(val title: String?, val body: String?)
}
