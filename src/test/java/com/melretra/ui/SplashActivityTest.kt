/*
 * Drives SplashActivity under Robolectric and checks which screen it opens next. With nothing
 * stored it starts MainActivity. With an access token and a user saved through ModelPreferences it
 * starts HomeActivity and passes the episodeUuid extra through unchanged. Both tests go through
 * launch, which builds and sets up the splash, advances the main looper clock, requires the splash
 * to be finishing and returns the intent it started.
 */
package com.melretra.ui

import android.content.Intent
import android.os.Looper
import com.melretra.models.AccessToken
import com.melretra.models.User
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.socialauth.MainActivity
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_USER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J1: the splash opens the sign-in chooser, or HomeActivity with the episode when a session is stored. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun launch(intent: Intent): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // Advancing the main looper's clock by 1000 ms runs work posted with delays up to that
        // point, so the next started intent is read only after any delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun withoutSessionOpensTheSignInChooser() {
        val next = launch(Intent())
        assertEquals(MainActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun withSessionOpensHomeWithTheEpisode() {
        val prefs = ModelPreferences(RuntimeEnvironment.getApplication())
        // The token and the user are both stored before the launch, because this case expects the
        // splash to see a stored session.
        prefs.putObject(PREFS_ACCESS_TOKEN, AccessToken("t", "bearer", "r", 3600, "read", null, "j"))
        prefs.putObject(PREFS_USER, User("1", "ana", null, true, false, false, false, 0, "Ana", null, null,
                null, null, null, null, null, "ana@example.com", null, null, null))
        // The extra goes on the splash's own intent and is expected, with the same value, on the
        // intent that starts HomeActivity.
        val next = launch(Intent().putExtra("episodeUuid", "ep-1"))
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertEquals("ep-1", next.getStringExtra("episodeUuid"))
    }
}
