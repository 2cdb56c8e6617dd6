package com.melretra.ui.search

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.melretra.ui.home.startHome
import com.melretra.AppTest
import com.melretra.R
import com.melretra.playback.PublishMediaLoadEvent
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.show.ShowActivity
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J19: the search tab of HomeActivity: shows and episodes by phrase, paging, no results, item actions. */
class SearchFragmentTest : AppTest() {

    private lateinit var home: HomeActivity
    private lateinit var f: SearchFragment

    /** Starts HomeActivity with its music service bound, as the system would, and opens the search tab. */
    private fun open(): String {
        val user = signIn().username
        ServiceGenerator.myCache.evictAll()  // answers cached for 3 s by an earlier test's account
        home = startHome()
        home.findViewById<View>(R.id.search).performClick()
        idleUntil { home.supportFragmentManager.fragments.any { it is SearchFragment && it.isResumed } }
        f = home.supportFragmentManager.fragments.first { it is SearchFragment } as SearchFragment
        return user
    }

    /** What the music service is sent when play is tapped. */
    class Loads { var last: PublishMediaLoadEvent? = null; @Subscribe fun on(e: PublishMediaLoadEvent) { last = e } }

    private fun type(text: String) = f.view!!.findViewById<EditText>(R.id.txtSearch).setText(text)
    private fun rv(id: Int): RecyclerView = f.view!!.findViewById(id)
    private fun episodeRow(): View = rv(R.id.rvEpisodes).getChildAt(0)

    private fun clickMenu(item: Int) {
        idleUntil { f.childFragmentManager.findFragmentByTag("account_dialog")?.view != null }
        (f.childFragmentManager.findFragmentByTag("account_dialog") as DialogFragment).view!!.findViewById<View>(item).performClick()
    }

    /** Scrolls a list to its end, as the user does, so its paging listener asks for the next page. */
    private fun scrollToEnd(id: Int) {
        rv(id).scrollToPosition(rv(id).adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        rv(id).scrollBy(0, 1)
    }

    @Test
    fun searchPlaysOpensMenusAndDownloads() {
        val user = open()
        type("Cosmos")
        idleUntil { f.shows.size == 1 && f.episodes.size == 2 && rv(R.id.rvEpisodes).childCount == 2 }
        assertEquals("El Cosmos de Cerca", f.shows[0].title)
        val ep = f.episodes[0].uuid
        val loads = Loads().also { EventBus.getDefault().register(it) }
        episodeRow().findViewById<View>(R.id.imgEpisode).performClick()
        EventBus.getDefault().unregister(loads)
        assertEquals(ep, loads.last!!.mediaList.single().uuid)
        // The music service answers once it plays; the row shows the playing mark.
        EventBus.getDefault().post(PlayingPodcast(loads.last!!.mediaList[0], true))
        idleUntil { shadowOf(episodeRow().findViewById<ImageView>(R.id.iconPlay).drawable).createdFromResId == R.drawable.ic_pause_mini }
        episodeRow().performClick()
        assertEquals(EpisodeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        episodeRow().findViewById<View>(R.id.iconMenu).performClick()
        clickMenu(R.id.btnListenLater)
        idleUntil { server.list(user, "listenlater") == listOf(ep) }
        val show = rv(R.id.rvShows).getChildAt(0)
        show.performClick()
        assertEquals(ShowActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        show.findViewById<View>(R.id.iconMore).performClick()
        clickMenu(R.id.btnAddFavorite)
        idleUntil { server.list(user, "favorite", "SHOW") == listOf("show-3") }
        episodeRow().findViewById<View>(R.id.imgDownload).performClick()
        finishDownloads()
        idleUntil { server.list(user, "downloaded") == listOf(ep) }
    }

    @Test
    fun episodesPageToTheEndAgainAfterANewSearch() {
        open()
        type("e")  // 32 episodes: a full page, then 12
        idleUntil { f.episodes.size == 20 }
        scrollToEnd(R.id.rvEpisodes)
        idleUntil { f.episodes.size == 32 && f.pageEP == -1 }
        type("Abierto")  // 22 episodes
        rv(R.id.rvEpisodes).scrollBy(0, -1000)  // the user scrolls back while the new search runs
        idleUntil { f.episodes.size == 20 && rv(R.id.rvEpisodes).adapter!!.itemCount == 20 }
        scrollToEnd(R.id.rvEpisodes)
        idleUntil { f.episodes.size == 22 && f.pageEP == -1 }
        assertEquals(22, rv(R.id.rvEpisodes).adapter!!.itemCount)
    }

    @Test
    fun noResultsShowsTheMessageAndSuggestions() {
        open()
        type("zzz")
        val msg = f.view!!.findViewById<TextView>(R.id.lblNoResults)
        idleUntil { msg.visibility == View.VISIBLE && rv(R.id.rvEpisodes).adapter!!.itemCount == 20 && rv(R.id.rvShows).adapter!!.itemCount == 6 }
        assertEquals("No encontr\u00e9 lo que buscas", msg.text)
    }

    @Test
    fun answersForAnOlderPhraseAreDropped() {
        open()
        type("Lunas")
        Thread.sleep(1000)  // its answers wait on the main looper while the phrase changes
        type("Agujeros")
        idleUntil { f.responses == 2 }
        assertEquals(listOf("ep-26"), f.episodes.map { it.uuid })
    }
}
