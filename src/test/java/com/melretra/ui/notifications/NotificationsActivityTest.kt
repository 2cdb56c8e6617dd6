/*
 * Tests NotificationsActivity as reached from HomeActivity's toolbar. subscribed() signs in,
 * subscribes to each show on the server and mirrors it in Realm. open(rows) starts home, clicks
 * the notifications item, builds the screen from the intent home started, and waits for the list
 * size. row() lays the list out so view holders exist. menu() opens a row's options dialog and
 * taps one item. The tests check the server's unread count and lists, the list order and headers,
 * the menu actions, and playback from a row's cover.
 */
package com.melretra.ui.notifications

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.melretra.R
import com.melretra.models.SubscriptionsShows
import com.melretra.rest.ServiceGenerator
import com.melretra.App
import com.melretra.ui.ScreenTest
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.search.PlayingPodcast
import android.view.ViewGroup
import android.widget.ImageView
import org.greenrobot.eventbus.EventBus
import com.melretra.ui.home.startHome
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** J26: the notifications screen, its order, opening, playing and menu. */
class NotificationsActivityTest : ScreenTest() {

    /** Signs in, subscribes to [shows] on the server (which notifies their recent episodes) and mirrors that locally. */
    private fun subscribed(vararg shows: String): String {
        val user = signIn()
        for (show in shows) {
            // Runs once per show, and each show gets its own local SubscriptionsShows row.
            ServiceGenerator.getInstance().subscribe(show, "SHOW").blockingAwait()
            Realm.getDefaultInstance().executeTransaction { it.createObject(SubscriptionsShows::class.java).uuid = show }
        }
        ServiceGenerator.myCache.evictAll() // the 3 s cache may still hold another test's user's list
        return user.username
    }

    /** Opens the screen from HomeActivity's toolbar and waits for the list. */
    private fun open(rows: Int): NotificationsActivity {
        val home = startHome()
        shadowOf(home).clickMenuItem(R.id.action_notifications)
        // Built from the exact intent home started, so its extras reach the screen.
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Waits on the activity's notifications list rather than on the RecyclerView.
        idleUntil { screen.notifications.size == rows }
        return screen
    }

    private fun NotificationsActivity.row(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.rvNotifications)
        // Without measure and layout the RecyclerView creates no children, so
        // findViewHolderForAdapterPosition returns null and the !! throws. The tall area leaves
        // room for later rows too.
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun NotificationsActivity.menu(position: Int, item: Int) {
        row(position).findViewById<View>(R.id.iconMore).performClick()
        // The nullable cast keeps the wait going while the dialog is absent instead of throwing.
        idleUntil { (supportFragmentManager.findFragmentByTag("options_dialog") as DialogFragment?)?.view != null }
        (supportFragmentManager.findFragmentByTag("options_dialog") as DialogFragment).view!!.findViewById<View>(item).performClick()
        // Runs the main looper's pending work so each action settles before the next menu is
        // opened.
        shadowOf(mainLooper).idle()
    }

    @Test
    fun aTapMarksTheNotificationReadAndOpensItsEpisode() {
        val me = subscribed("show-1")
        val screen = open(3)
        // Subscribing to show-1 gives three unread notifications. Opening the screen marks none of
        // them read.
        assertEquals(3, server.unreadNotifications(me))
        screen.row(0).findViewById<View>(R.id.layNotification).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(EpisodeActivity::class.java.name, next.component!!.className)
        assertEquals("ep-22", (next.getSerializableExtra("episode") as com.melretra.models.Podcast).uuid)
        // The tap marks only that notification read, taking the unread count from 3 to 2.
        idleUntil { server.unreadNotifications(me) == 2 }
    }

    @Test
    fun unreadComeFirstByShowTitleUnderTheirHeaders() {
        val me = subscribed("show-1", "show-2")
        val api = ServiceGenerator.getInstance()
        // ep-21 is marked read through the API before the screen opens, so it alone sorts after
        // the unread ones.
        api.setNotificationReaded(true, api.getNotifications().blockingFirst().first { it.episode.uuid == "ep-21" }.uuid).blockingAwait()
        ServiceGenerator.myCache.evictAll() // the list fetched above is still fresh in the 3 s cache
        val screen = open(4)
        assertEquals(listOf("ep-24", "ep-22", "ep-20", "ep-21"), screen.notifications.map { it.episode.uuid })
        val headers = (0..3).map { screen.row(it).findViewById<View>(R.id.layHeader).visibility }
        // A header shows on the first unread row (position 0) and on the first read row (position
        // 3) only.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.VISIBLE), headers)
        val read = screen.findViewById<RecyclerView>(R.id.rvNotifications).findViewHolderForAdapterPosition(3)!!
        assertEquals("VISTAS", read.itemView.findViewById<TextView>(R.id.tvHeader).text.toString())
        // Rebinding holder 3 with position 0 changes its header text to NUEVAS, so the text
        // follows the bound position's item.
        screen.adapter!!.onBindViewHolder(read as com.melretra.adapters.NotificationsAdapter.ViewHolder, 0)
        assertEquals("NUEVAS", read.itemView.findViewById<TextView>(R.id.tvHeader).text.toString())
        // Still 3 unread, so opening and binding marked nothing read.
        assertEquals(3, server.unreadNotifications(me))
    }

    @Test
    fun theMenuMarksUnreadUnsubscribesTogglesListenLaterAndFavoriteAndShares() {
        val me = subscribed("show-2")
        val screen = open(1)
        screen.row(0).findViewById<View>(R.id.layNotification).performClick()
        // The tap reads the only notification, leaving 0 unread. btnUnread then brings the count
        // back to 1.
        idleUntil { server.unreadNotifications(me) == 0 }
        screen.menu(0, R.id.btnUnread)
        idleUntil { server.unreadNotifications(me) == 1 }
        screen.menu(0, R.id.btnListenLater)
        screen.menu(0, R.id.btnAddFavorite)
        // Both lists must hold only ep-24. A second btnListenLater then removes it, since the
        // button toggles.
        idleUntil { server.list(me, "listenlater") == listOf("ep-24") && server.list(me, "favorite") == listOf("ep-24") }
        screen.menu(0, R.id.btnListenLater)
        idleUntil { server.list(me, "listenlater").isEmpty() }
        screen.menu(0, R.id.btnShare)
        // Share opens a dialog tagged ActionBottomDialog in the screen's own fragment manager.
        assertNotNull(screen.supportFragmentManager.findFragmentByTag("ActionBottomDialog"))
        screen.menu(0, R.id.btnUnsubscribe)
        idleUntil { server.list(me, "subscribed", "SHOW").isEmpty() }
        // Unsubscribing must clear the server's SHOW subscriptions and every local
        // SubscriptionsShows row.
        assertEquals(0, Realm.getDefaultInstance().where(SubscriptionsShows::class.java).findAll().size)
    }

    @Test
    fun theCoverPlaysAndPausesAndTheMiniPlayerShowsWhatPlays() {
        val me = subscribed("show-2")
        recordPlays()
        val screen = open(1)
        val frame = screen.findViewById<ViewGroup>(R.id.frameBottomPlayer)
        // Nothing is playing yet, so the mini player is hidden.
        assertEquals(View.GONE, frame.visibility)
        screen.row(0).findViewById<View>(R.id.imgEpisode).performClick()
        // The first cover tap queues only ep-24 and skips to index 0. It also marks the
        // notification read.
        assertEquals(listOf("skip 0"), calls)
        assertEquals(listOf("ep-24"), queues.last().map { it.uuid })
        idleUntil { server.unreadNotifications(me) == 0 }
        // What the service posts once the episode plays.
        val episode = screen.notifications[0].episode
        EventBus.getDefault().post(PlayingPodcast(episode, true))
        val icon = screen.row(0).findViewById<ImageView>(R.id.iconPlay)
        assertEquals(R.drawable.ic_pause_mini, shadowOf(icon.drawable).createdFromResId)
        screen.row(0).findViewById<View>(R.id.imgEpisode).performClick()
        // Once PlayingPodcast reports it playing, the same cover tap sends pause instead.
        assertEquals(listOf("skip 0", "pause"), calls)
        // A screen opened while it plays shows the mini player with the episode.
        App.applicationContext().podcastPlaying = episode
        val again = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        idleUntil { true }
        val mini = again.findViewById<ViewGroup>(R.id.frameBottomPlayer)
        assertEquals(View.VISIBLE, mini.visibility)
        assertEquals(episode.title, mini.findViewById<TextView>(R.id.lblTitle).text.toString())
    }

    @Test
    fun aScreenLeftNoLongerFollowsPlayback() {
        subscribed("show-2")
        stopAfterLeaving { Robolectric.buildActivity(NotificationsActivity::class.java).setup() }
    }
}
