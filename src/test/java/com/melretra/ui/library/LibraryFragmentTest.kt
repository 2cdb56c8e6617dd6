/*
 * Drives the library tab of a started HomeActivity under Robolectric. Each test signs in, seeds
 * the server through the REST client, and where needed writes the matching Realm rows. It then
 * calls open() to show the tab and keep its LibraryFragment in f. v() and row() find views inside
 * f. play() taps play while listening on EventBus for the load, then posts PlayingPodcast back so
 * the row shows its pause icon. After each action a test waits until the server's per-user list
 * reflects it, then checks the adapter count and the Realm row. open() must run before v(), row(),
 * play(), started() or clickMenu(f, …), since they read f or home.
 */
package com.melretra.ui.library

import android.graphics.Color
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.melretra.ui.home.startHome
import com.melretra.AppTest
import com.melretra.R
import com.melretra.models.DownloadedPodcasts
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.SubscriptionsShows
import com.melretra.playback.PublishMediaLoadEvent
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.library.favorites.FavoritesFragment
import com.melretra.ui.search.PlayingPodcast
import com.melretra.ui.show.ShowActivity
import com.melretra.utils.encryptPodcast
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/** J18: the library tab of HomeActivity: its four sections, their lists and actions, the favorites sub-tabs. */
class LibraryFragmentTest : AppTest() {

    /**
     * Set only by open(). started() reads the next activity this HomeActivity launched.
     */
    private lateinit var home: HomeActivity
    /**
     * The fragment found by open(). v() and the adapter assertions read it.
     */
    private lateinit var f: LibraryFragment
    /**
     * A getter, so every use calls ServiceGenerator.getInstance() again instead of holding one
     * instance.
     */
    private val api get() = ServiceGenerator.getInstance()
    /**
     * Likewise, every use asks Realm.getDefaultInstance() afresh.
     */
    private val realm get() = Realm.getDefaultInstance()

    /** Starts HomeActivity with its music service bound, as the system would, and opens the library tab. */
    private fun open(): LibraryFragment {
        ServiceGenerator.myCache.evictAll()  // answers cached for 3 s by an earlier test's account
        // Comes after the eviction, so the tab's first fetches are not answered from the cache.
        home = startHome()
        home.findViewById<View>(R.id.library).performClick()
        // Waits for the fragment to be resumed, not just added, so its view and lists exist before
        // v() is used.
        idleUntil { home.supportFragmentManager.fragments.any { it is LibraryFragment && it.isResumed } }
        // first {} would throw if no LibraryFragment were attached. After the wait above, one is.
        f = home.supportFragmentManager.fragments.first { it is LibraryFragment } as LibraryFragment
        return f
    }

    /**
     * view!! throws if the fragment has no view. The result is a plain View, so callers cast it to
     * the widget type.
     */
    private fun v(id: Int): View = f.view!!.findViewById(id)

    /** The first row of a list once it holds [n] rows. */
    private fun row(rv: View, n: Int = 1): View {
        // Waits for exactly n children, so a list that holds more rows than n never satisfies the
        // wait. With the default n = 1, a list of two rows keeps waiting.
        idleUntil { (rv as RecyclerView).childCount == n }
        // Returns the first child (index 0) whatever n is.
        return (rv as RecyclerView).getChildAt(0)
    }

    /** What the music service is sent when play is tapped. */
    class Loads { var last: PublishMediaLoadEvent? = null; @Subscribe fun on(e: PublishMediaLoadEvent) { last = e } }

    /**
     * Taps play on the first row of [rv] and answers as the music service does once it plays
     * (PlayingPodcast); the row then shows the playing mark. Returns the uuid that was sent.
     */
    private fun play(rv: View): String {
        // Registers before the click because the load is posted during the tap. Registering later
        // would leave last null, and the !! below would throw.
        val loads = Loads().also { EventBus.getDefault().register(it) }
        row(rv).findViewById<View>(R.id.imgEpisode).performClick()
        // Unregisters at once so later loads from other actions are not caught.
        EventBus.getDefault().unregister(loads)
        // single() fails unless exactly one podcast was sent, so the row must play only its own
        // episode.
        val podcast = loads.last!!.mediaList.single()
        EventBus.getDefault().post(PlayingPodcast(podcast, true))
        // Looks the row up again on every check, since the list may rebind its views when the
        // playing state changes.
        idleUntil { shadowOf(row(rv).findViewById<ImageView>(R.id.iconPlay).drawable).createdFromResId == R.drawable.ic_pause_mini }
        return podcast.uuid
    }

    /**
     * Each call takes the next started intent off the shadow's queue, so two calls read two
     * different starts. component!! fails for an implicit intent.
     */
    private fun started() = shadowOf(home).nextStartedActivity.component!!.className

    /**
     * The dialog tagged account_dialog is looked up in owner's child manager. Library rows pass f,
     * and favourites rows pass their own tab fragment.
     */
    private fun clickMenu(owner: Fragment, item: Int) {
        // Waits for the dialog's view, not just the fragment, because the item is clicked inside
        // that view.
        idleUntil { owner.childFragmentManager.findFragmentByTag("account_dialog")?.view != null }
        (owner.childFragmentManager.findFragmentByTag("account_dialog") as DialogFragment).view!!.findViewById<View>(item).performClick()
    }

    @Test
    fun eachButtonShowsItsSectionWithItsIconAndColour() {
        signIn()
        open()
        val buttons = listOf(R.id.btnFavorites, R.id.btnDownloads, R.id.btnListenerLater, R.id.btnMyShows)
        val sections = listOf(R.id.lyFavorites, R.id.rvDownloads, R.id.rvListenerLater, R.id.rvMyShows)
        val labels = listOf(R.id.lblFavorites, R.id.lblDownloads, R.id.lblListenerLater, R.id.lblMyShows)
        val icons = listOf(R.id.iconFavorites, R.id.iconDownloads, R.id.iconListenerLater, R.id.iconMyShows)
        val on = listOf(R.drawable.ic_library_favorites_on, R.drawable.ic_library_download_on, R.drawable.ic_library_playlist_on, R.drawable.myshows_on)
        val off = listOf(R.drawable.ic_library_favorites_off, R.drawable.ic_library_download_off, R.drawable.ic_library_playlist_off, R.drawable.myshows_off)
        // Taps the buttons from index 3 down to 0 and, after each tap, checks all four sections.
        // For i = 2, rvListenerLater is VISIBLE with its label in #00BEFB and the playlist_on
        // icon. The other three are GONE, white, with their off icons.
        for (i in listOf(3, 2, 1, 0)) {
            v(buttons[i]).performClick()
            for (j in 0..3) {
                assertEquals(if (i == j) View.VISIBLE else View.GONE, v(sections[j]).visibility)
                assertEquals(if (i == j) Color.parseColor("#00BEFB") else Color.WHITE, (v(labels[j]) as TextView).currentTextColor)
                assertEquals(if (i == j) on[j] else off[j], shadowOf((v(icons[j]) as ImageView).drawable).createdFromResId)
            }
        }
    }

    @Test
    fun listenLaterPlaysOpensAndRemoves() {
        val user = signIn()
        // The entry is written both on the server and in Realm, and the test later checks that
        // both are cleared.
        api.addListenerLater("ep-01", "EPISODE").blockingAwait()
        realm.executeTransaction { it.createObject(ListenLaterEpisode::class.java).episodeId = "ep-01" }
        open()
        v(R.id.btnListenerLater).performClick()
        // Waits for the one listen-later row before play() is used on the same list.
        val row = row(v(R.id.rvListenerLater))
        assertEquals("ep-01", play(v(R.id.rvListenerLater)))
        row(v(R.id.rvListenerLater)).performClick()
        assertEquals(EpisodeActivity::class.java.name, started())
        // On this list, iconMore removes the entry at once, with no menu.
        row(v(R.id.rvListenerLater)).findViewById<View>(R.id.iconMore).performClick()
        idleUntil { server.list(user.username, "listenlater").isEmpty() }
        // The adapter must be emptied along with the server list and the Realm row.
        assertEquals(0, f.episodesAdapter!!.itemCount)
        assertNull(realm.where(ListenLaterEpisode::class.java).equalTo("episodeId", "ep-01").findFirst())
    }

    @Test
    fun myShowsMarksUnheardOpensAndUnsubscribes() {
        val user = signIn()
        api.subscribe("show-1", "SHOW").blockingAwait()
        realm.executeTransaction { it.createObject(SubscriptionsShows::class.java).uuid = "show-1" }
        open()
        v(R.id.btnMyShows).performClick()
        val card = row(v(R.id.rvMyShows)) as CardView
        // A white card background is the state this test expects for a show with unheard episodes.
        assertEquals(Color.WHITE, card.cardBackgroundColor.defaultColor)
        // The badge is filled after the card appears, so it is waited for rather than asserted at
        // once.
        idleUntil { (v(R.id.episodes_badge) as TextView).text == "3" }
        card.performClick()
        assertEquals(ShowActivity::class.java.name, started())
        // Here iconMore unsubscribes directly. The wait below checks the server's SHOW
        // subscriptions.
        card.findViewById<View>(R.id.iconMore).performClick()
        idleUntil { server.list(user.username, "subscribed", "SHOW").isEmpty() }
        assertEquals(0, f.showsAdapter!!.itemCount)
        // No filter is applied, so any SubscriptionsShows row left behind fails the check.
        assertNull(realm.where(SubscriptionsShows::class.java).findFirst())
    }

    @Test
    fun downloadsPlayOpenMenuAndDelete() {
        val user = signIn()
        api.addDownloaded("ep-02", "EPISODE").blockingAwait()
        // What the download service would have left: the audio file, then encrypted by the app.
        val ctx = RuntimeEnvironment.getApplication()
        // The audio bytes are fetched from the server's wav file but saved under an .mp3 name,
        // which encryptPodcast then reads by uuid.
        File(ctx.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), "ep-02.mp3")
                .writeBytes(URL(server.baseUrl + "/audio/ep-02.wav").readBytes())
        encryptPodcast("ep-02", ctx)
        realm.executeTransaction {
            it.createObject(DownloadedPodcasts::class.java).apply {
                uuid = "ep-02"; uuidShow = "show-1"; title = "Código Abierto"; subtitle = "Pruebas automáticas"; duration = 5
            }
        }
        open()
        v(R.id.btnDownloads).performClick()
        val row = row(v(R.id.rvDownloads))
        // The title view is expected to show the stored subtitle, not the title.
        assertEquals("Pruebas automáticas", row.findViewById<TextView>(R.id.lblTitle).text)
        assertEquals("ep-02", play(v(R.id.rvDownloads)))
        row(v(R.id.rvDownloads)).performClick()
        assertEquals(EpisodeActivity::class.java.name, started())
        // "more" opens the episode menu.
        row(v(R.id.rvDownloads)).findViewById<View>(R.id.iconMore).performClick()
        // The menu's btnAddFavorite adds ep-02. The wait compares for equality, so any other
        // favourite also keeps it waiting.
        clickMenu(f, R.id.btnAddFavorite)
        idleUntil { server.list(user.username, "favorite") == listOf("ep-02") }
        // imgDownload deletes the download, which must empty the server list, the adapter and
        // Realm.
        row(v(R.id.rvDownloads)).findViewById<View>(R.id.imgDownload).performClick()
        idleUntil { server.list(user.username, "downloaded").isEmpty() }
        assertEquals(0, f.episodesDownloadedAdapter!!.itemCount)
        assertNull(realm.where(DownloadedPodcasts::class.java).findFirst())
    }

    @Test
    fun favoritesTabsListAndRemove() {
        val user = signIn()
        api.addFavorite("show-2", "SHOW").blockingAwait()
        api.addFavorite("ep-03", "EPISODE").blockingAwait()
        open()
        // Both tabs are FavoritesFragment children of f, told apart by isTabShows. first {} throws
        // if either one is missing.
        val tabs = f.childFragmentManager.fragments.filterIsInstance<FavoritesFragment>()
        val shows = tabs.first { it.isTabShows }
        val episodes = tabs.first { !it.isTabShows }
        assertEquals(listOf("Shows", "Episodios"), (0..1).map { (v(R.id.tabLayout) as TabLayout).getTabAt(it)!!.text })
        row(shows.view!!.findViewById(R.id.rvFavorites)).findViewById<View>(R.id.iconMore).performClick()
        // The show is already a favourite, so btnAddFavorite removes it.
        clickMenu(shows, R.id.btnAddFavorite)
        idleUntil { server.list(user.username, "favorite", "SHOW").isEmpty() }
        assertEquals(0, shows.showsAdapter!!.itemCount)
        (v(R.id.tabLayout) as TabLayout).getTabAt(1)!!.select()
        // Kept and no longer kept to listen later, the episode is still a favourite.
        for (kept in listOf(listOf("ep-03"), emptyList())) {
            // The same button toggles. The first pass takes the list from empty to [ep-03], and
            // the second takes it back to empty.
            row(episodes.view!!.findViewById(R.id.rvFavorites)).findViewById<View>(R.id.iconMore).performClick()
            clickMenu(episodes, R.id.btnListenLater)
            idleUntil { server.list(user.username, "listenlater") == kept }
        }
        // Still 1 because the listen-later toggles leave the favourite untouched.
        assertEquals(1, episodes.episodesAdapter!!.itemCount)
        row(episodes.view!!.findViewById(R.id.rvFavorites)).findViewById<View>(R.id.iconMore).performClick()
        // A second btnAddFavorite on a favourite episode removes it, emptying the server list and
        // the adapter.
        clickMenu(episodes, R.id.btnAddFavorite)
        idleUntil { server.list(user.username, "favorite").isEmpty() }
        assertEquals(0, episodes.episodesAdapter!!.itemCount)
    }
}
