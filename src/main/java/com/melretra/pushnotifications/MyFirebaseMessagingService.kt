package com.melretra.pushnotifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melretra.R
import com.melretra.ui.home.HomeActivity

/**
 * Receives FCM messages and shows one notification that opens HomeActivity with the episode's
 * "episodeUuid" extra.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG , "From: " + remoteMessage.from)

        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        // A missing key is passed on as the text "null".
        val episodeId = remoteMessage.data.get("episodeUuid").toString()

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG , "Message Notification Body: " + it.body)
            // A notification payload without a title or a body is shown without it.
            sendNotification(it.title, it.body, episodeId)
        }
    }

    /**
     * FCM calls this when the registration token changes. The token is only logged.
     */
    override fun onNewToken(token:String) {
        Log.d(TAG, "Refreshed token")

        sendRegistrationToServer(token)
    }


    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    /**
     * Only logs that a token was received; the token is not sent anywhere.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String) {
        Log.d(TAG, "sendRegistrationTokenToServer")
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(title: String?, messageBody: String?, episodeUuid:String) {
        val intent = Intent(this, HomeActivity::class.java)
        // If HomeActivity is already in the task, the activities above it are closed and it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("episodeUuid", episodeUuid)
        // Request code 0 is shared by every notification from this service, so FLAG_UPDATE_CURRENT
        // gives it this push's episode. FLAG_ONE_SHOT lets the intent be sent only once.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, "Default")
            .setSmallIcon(R.drawable.ic_loading)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ID must match the "Default" passed to the builder. Creating a channel
            // that already exists again does not add a second one.
            val channel = NotificationChannel("Default",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // The ID is always 0, so each new notification replaces the one already shown.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    companion object {

        private const val TAG = "MyFirebaseMsgService"
    }
}
