/*
 * Checks two item menus: the episode menu on the home feed and the options menu on the
 * notifications screen. Each menu is opened through the first row's more icon, and the test taps a
 * toggle, then polls until the stub server's list for that user shows the change. After each
 * toggle the menu is opened again, so its label shows the new state. The snackbar text and the
 * local Realm rows are checked as well. The open helper takes the fragment manager as a function,
 * so the manager is looked up again on each poll.
 */
package com.melretra.dialogs

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.melretra.AppTest
import com.melretra.R
import com.melretra.adapters.EpisodesHomeAdapter
import com.melretra.adapters.NotificationsAdapter
import com.melretra.models.FavoriteEpisode
import com.melretra.models.ListenLaterEpisode
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.home.HomeFragment
import com.melretra.ui.home.startHome
import com.melretra.ui.home.startMedia
import com.melretra.ui.notifications.NotificationsActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J11: the item menus toggle favorite and listen later locally and on the server, with their messages. */
class MenuDialogTest : AppTest() {

    /** Taps the row's "more" icon and returns the menu it opens. */
    private fun open(list: RecyclerView, fm: () -> FragmentManager, tag: String): View {
        // Always opens row 0's menu; the dialog's view stays null until the fragment creates it,
        // so it is polled for.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iconMore).performClick()
        var menu: View? = null
        idleUntil { menu = (fm().findFragmentByTag(tag) as DialogFragment?)?.view; menu != null }
        return menu!!
    }

    /**
     * Returns null when the decor view holds no snackbar text view.
     */
    private fun snackbar(activity: Activity) =
            activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun homeEpisodeMenu() {
        val user = signIn()
        val home = startHome()
        val list = home.findViewById<RecyclerView>(R.id.rvEpisodes)
        idleUntil { list.adapter?.itemCount == 20 }
        val episode = (list.adapter as EpisodesHomeAdapter).items[0]
        // A lambda, so that HomeFragment and its child manager are looked up again at each call of
        // open.
        val feed = { home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first().childFragmentManager }
        var menu = open(list, feed, "account_dialog")
        assertEquals(episode.title, menu.findViewById<TextView>(R.id.lblTitleShow).text)
        menu.findViewById<View>(R.id.btnAddFavorite).performClick()
        // The first tap on this button adds the favorite; the loop ends only once the server lists
        // the episode.
        idleUntil { episode.uuid in server.list(user.username, "favorite") }
        assertEquals(home.getString(R.string.add_episode_favorite, episode.title), snackbar(home))
        menu = open(list, feed, "account_dialog")
        // The reopened menu's label now offers removal, which shows that the menu reads the state
        // set by the first tap.
        assertEquals("Eliminar de mis favoritos", menu.findViewById<TextView>(R.id.lblFavorite).text)
        menu.findViewById<View>(R.id.btnListenLater).performClick()
        idleUntil { episode.uuid in server.list(user.username, "listenlater") }
        menu = open(list, feed, "account_dialog")
        // A second tap on the same button removes the favorite again.
        menu.findViewById<View>(R.id.btnAddFavorite).performClick()
        idleUntil { episode.uuid !in server.list(user.username, "favorite") }
        // Removing the favorite deletes its local row, while the listen-later row added earlier
        // stays.
        val realm = Realm.getDefaultInstance()
        assertEquals(null, realm.where(FavoriteEpisode::class.java).equalTo("episodeId", episode.uuid).findFirst())
        assertEquals(episode.uuid, realm.where(ListenLaterEpisode::class.java).equalTo("episodeId", episode.uuid).findFirst()?.episodeId)
    }

    @Test
    fun notificationMenu() {
        val user = signIn()
        // The subscription is awaited before the home screen starts, so the notifications screen
        // can list rows for it.
        ServiceGenerator.getInstance().subscribe("show-1", "SHOW").blockingAwait()
        val home = startHome()
        shadowOf(home).clickMenuItem(R.id.action_notifications)
        // The menu click only records the intent, so the notifications activity is launched from
        // it here.
        val screen = startMedia(NotificationsActivity::class.java, shadowOf(home).nextStartedActivity)
        val list = screen.findViewById<RecyclerView>(R.id.rvNotifications)
        // Waits for the row count and for a laid-out first row, since open needs row 0's view
        // holder.
        idleUntil { list.adapter?.itemCount == 3 && list.findViewHolderForAdapterPosition(0) != null }
        val episode = (list.adapter as NotificationsAdapter).items[0].episode
        var menu = open(list, { screen.supportFragmentManager }, "options_dialog")
        assertEquals(episode.title, menu.findViewById<TextView>(R.id.lblName).text)
        menu.findViewById<View>(R.id.btnListenLater).performClick()
        idleUntil { episode.uuid in server.list(user.username, "listenlater") }
        assertEquals(screen.getString(R.string.add_episode_listenlater, episode.title), snackbar(screen))
        menu = open(list, { screen.supportFragmentManager }, "options_dialog")
        assertEquals("Eliminar de mi lista de escuchar después", menu.findViewById<TextView>(R.id.lblListenLater).text)
        // The same button now removes the episode; the server list and the local Realm row both
        // lose it.
        menu.findViewById<View>(R.id.btnListenLater).performClick()
        idleUntil { episode.uuid !in server.list(user.username, "listenlater") }
        assertEquals(null, Realm.getDefaultInstance().where(ListenLaterEpisode::class.java).equalTo("episodeId", episode.uuid).findFirst())
    }
}
