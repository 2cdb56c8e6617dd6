// Stand-in for com.google.firebase.messaging.FirebaseMessagingService: a Service whose
// onMessageReceived a run calls with a RemoteMessage to deliver a push.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
