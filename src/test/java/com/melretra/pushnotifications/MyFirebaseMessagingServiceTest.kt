/*
 * Feeds RemoteMessages into a newly created MyFirebaseMessagingService and reads the result from
 * the shadow NotificationManager. The first test delivers two pushes and checks that only one
 * notification remains, with the given title and text. It then follows that notification's
 * immutable content intent into HomeActivity, which must go on to start EpisodeActivity for the
 * later push's episode. The second test checks that a push with no data and no title still posts a
 * notification.
 */
package com.melretra.pushnotifications

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.melretra.AppTest
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.home.startHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J27: a push shows a system notification that opens the app at the episode. */
class MyFirebaseMessagingServiceTest : AppTest() {

    private val manager get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Each delivery builds a new service instance; the body text is fixed, and only the title and
     * the data vary.
     */
    private fun deliver(data: Map<String, String>, title: String? = "Nuevo episodio") = Robolectric.buildService(MyFirebaseMessagingService::class.java)
        .create().get().onMessageReceived(RemoteMessage(data, RemoteMessage.Notification(title, "Carrera profesional")))

    @Test
    fun aPushWithAnEpisodeOpensTheAppAtThatEpisode() {
        signIn()
        // Each push shows its own episode in place of the one before.
        deliver(mapOf("episodeUuid" to "ep-07"))
        // ep-22 is the later push, so it is the episode the tap must open.
        deliver(mapOf("episodeUuid" to "ep-22"))
        val shown = manager.allNotifications.single()
        assertEquals("Nuevo episodio", shown.extras.getString("android.title"))
        assertEquals("Carrera profesional", shown.extras.getString("android.text"))
        // Android 12 and later refuse a PendingIntent that does not state its mutability.
        assertTrue(shadowOf(shown.contentIntent).isImmutable)
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, tap.component!!.className)
        val home = startHome(tap)
        var next = shadowOf(home).nextStartedActivity
        // The episode screen may already have started or may start after pending work, so the
        // first read is kept when it is non-null and polled for otherwise.
        idleUntil { next = next ?: shadowOf(home).nextStartedActivity; next != null }
        assertEquals(EpisodeActivity::class.java.name, next!!.component!!.className)
        assertEquals("ep-22", next!!.getStringExtra("episodeUuid"))
    }

    @Test
    fun aPushWithoutAnEpisodeOrATitleStillShowsItsNotification() {
        // This test signs no one in and sends no data.
        deliver(emptyMap(), title = null)
        assertEquals(1, manager.size())
    }
}
