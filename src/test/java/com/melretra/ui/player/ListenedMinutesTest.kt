/*
 * Tests how listening progress is kept. A crash handed to DefaultExceptionHandler, and the
 * destruction of HomeActivity, each write the pause second of the ListenedMinutes row. After
 * playing ep-07 from 60 s to its end, the minutes are either sent to the server or, when offline,
 * kept in a MinutesNotSaved row. A HomeActivity that starts later sends such rows and deletes
 * them.
 */
package com.melretra.ui.player

import android.support.v4.media.session.PlaybackStateCompat
import com.melretra.App
import com.melretra.AppTest
import com.melretra.DefaultExceptionHandler
import com.melretra.models.ListenedMinutes
import com.melretra.models.MinutesNotSaved
import com.melretra.playback.PlaybackHost
import com.melretra.playback.loadPaused
import com.melretra.playback.playFromHome
import com.melretra.playback.runUntil
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.home.HomeActivity
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_MODE_OFFLINE
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class ListenedMinutesTest : AppTest() {

    private val realm get() = Realm.getDefaultInstance()

    /** Runs [handler] on a crash and returns the crash it handed on. */
    private fun crash(handler: (Thread.UncaughtExceptionHandler) -> DefaultExceptionHandler): Throwable? {
        var handed: Throwable? = null
        val crash = RuntimeException("crash")
        try {
            handler { _, e -> handed = e; throw e }.uncaughtException(Thread.currentThread(), crash)
        } catch (e: RuntimeException) {
        }
        return handed
    }

    @Test
    fun pauseSecondSavedOnCrashAndOnLeave() {
        val home = playFromHome()
        runUntil { home.get().mMediaController!!.playbackState?.state == PlaybackStateCompat.STATE_STOPPED }
        val row = realm.where(ListenedMinutes::class.java).findFirst()!!
        // Reset to 0 so that the 5 checked next can only come from the crash path. It is reset
        // again before the destroy check.
        realm.executeTransaction { row.pauseSecond = 0 }
        assertEquals("crash", crash { DefaultExceptionHandler(it) }?.message)
        assertEquals(5, row.pauseSecond)
        realm.executeTransaction { row.pauseSecond = 0 }
        home.destroy()
        // Destroying home clears podcastPlaying and writes the pause second again.
        assertEquals(null, App.applicationContext().podcastPlaying)
        assertEquals(5, row.pauseSecond)
    }

    @Test
    fun crashHandedOnWithoutService() {
        signIn()
        App.applicationContext().podcastPlaying = ServiceGenerator.getInstance().getAllEpisodes(0, 1).blockingFirst()[0]
        // A ListenedMinutes row exists for the playing episode, but no service is bound. The crash
        // must still reach the next handler.
        realm.executeTransaction { it.createObject(ListenedMinutes::class.java).uuid = App.applicationContext().podcastPlaying!!.uuid }
        assertEquals("crash", crash { DefaultExceptionHandler(it) }?.message)
    }

    /** Plays the 90 s ep-07 from 60 s to its end, with the offline mode [offline]. */
    private fun listenTheLast30Seconds(offline: Boolean): HomeActivity {
        val home = loadPaused("ep-07")
        val controller = home.mMediaController!!
        controller.transportControls.seekTo(60000)
        // Waits for PAUSED after the seek, so playback starts from 60 s once play is sent.
        runUntil { controller.playbackState?.state == PlaybackStateCompat.STATE_PAUSED }
        // The offline flag is set before play, so the minutes are handled under that mode when the
        // episode ends.
        ModelPreferences(home).saveBoolean(PREFS_MODE_OFFLINE, offline)
        controller.transportControls.play()
        runUntil { controller.playbackState?.state == PlaybackStateCompat.STATE_STOPPED }
        return home
    }

    @Test
    fun minutesListenedAreSent() {
        val home = listenTheLast30Seconds(offline = false)
        // 30 s of listening arrives at the server as 0.5 minutes.
        idleUntil { server.minutes(home.user.username) == 0.5 }
        assertEquals(null, realm.where(MinutesNotSaved::class.java).findFirst())
    }

    @Test
    fun minutesKeptWhenTheyCannotBeSent() {
        val home = listenTheLast30Seconds(offline = true)
        idleUntil { realm.where(MinutesNotSaved::class.java).findFirst() != null }
        val kept = realm.where(MinutesNotSaved::class.java).findFirst()!!
        // Offline, the same 30 s is kept as a row with minutes = 1 for ep-07 of show-1, and the
        // server receives nothing.
        assertEquals(Triple("ep-07", "show-1", 1), Triple(kept.uuid, kept.uuidShow, kept.minutes))
        assertEquals(0.0, server.minutes(home.user.username), 0.0)
    }

    @Test
    fun minutesNotSavedSentByHome() {
        val user = signIn()
        PlaybackHost.start()
        realm.executeTransaction {
            it.createObject(MinutesNotSaved::class.java).apply { uuid = "ep-01"; uuidShow = "show-1"; minutes = 3 }
        }
        // Starting HomeActivity sends the kept 3 minutes and deletes the row.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        idleUntil { realm.where(MinutesNotSaved::class.java).findFirst() == null }
        assertEquals(3.0, server.minutes(user.username), 0.0)
    }
}
