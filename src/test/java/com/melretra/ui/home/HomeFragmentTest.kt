/*
 * Checks HomeFragment inside HomeActivity against the server object the tests inspect. row returns
 * the item view bound at an adapter position. count reads the item count from a ViewPager2 or
 * RecyclerView adapter and gives 0 when there is no adapter. The tests open the target of each row
 * and link, call the fragment's response methods after its view is detached, and page the episodes
 * row until a short page. They also check that a load copies the server profile into Realm, sends
 * pending minutes and starts downloads that are missing locally.
 */
package com.melretra.ui.home

import android.app.DownloadManager
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.melretra.AppTest
import com.melretra.R
import com.melretra.models.DownloadedPodcasts
import com.melretra.models.FavoriteEpisode
import com.melretra.models.FavoriteShow
import com.melretra.models.LikeEpisode
import com.melretra.models.LikeShow
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.MinutesNotSaved
import com.melretra.models.Podcast
import com.melretra.models.SubscriptionsShows
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.categories.CategoriesAllActivity
import com.melretra.ui.categories.episodes.EpisodesCategoryActivity
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.profile.statistics.StaticsActivity
import com.melretra.ui.show.ShowActivity
import com.melretra.ui.shows.ShowsListActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J10: the home feed's rows and links, paging, the profile mirror, pending minutes and the downloaded list. */
class HomeFragmentTest : AppTest() {

    /**
     * !! makes the test fail at once when no holder is bound at that position yet.
     */
    private fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

    private fun count(v: View) = (if (v is ViewPager2) v.adapter else (v as RecyclerView).adapter)?.itemCount ?: 0

    @Test
    fun rowsAndLinksOpenTheirScreens() {
        val user = signIn()
        val home = startHome()
        val dest = home.findViewById<ViewPager2>(R.id.vpDest)
        val cats = home.findViewById<RecyclerView>(R.id.rvCategories)
        val shows = home.findViewById<RecyclerView>(R.id.rvShows)
        // All four lists must be filled before any click: 11 featured pages, 3 categories, 6 shows
        // and 20 episodes.
        idleUntil { count(dest) == 11 && count(cats) == 3 && count(shows) == 6 && count(home.findViewById(R.id.rvEpisodes)) == 20 }
        // Child 0 of the ViewPager2 is its inner RecyclerView, whose rows are the featured cards.
        val cards = dest.getChildAt(0) as RecyclerView
        cards.row(0).performClick()
        assertEquals(StaticsActivity::class.java.name, next(home))
        dest.setCurrentItem(1, false)
        // Idling the main looper after the jump to page 1, made without smooth scrolling, lets
        // card 1 be laid out before it is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        cards.row(1).performClick()
        val episode = shadowOf(home).nextStartedActivity
        assertEquals(EpisodeActivity::class.java.name, episode.component!!.className)
        // The uuid comes from the Podcast passed in the episode extra, so the download check below
        // targets the same episode.
        val uuid = (episode.getSerializableExtra("episode") as Podcast).uuid
        // layoutDl on the same card starts the download, which is then checked both on the server
        // and in Realm.
        cards.row(1).findViewById<View>(R.id.layoutDl).performClick()
        finishDownloads()
        idleUntil { uuid in server.list(user.username, "downloaded") }
        assertNotNull(Realm.getDefaultInstance().where(DownloadedPodcasts::class.java).equalTo("uuid", uuid).findFirst())
        cats.row(0).performClick()
        val category = shadowOf(home).nextStartedActivity
        assertEquals(EpisodesCategoryActivity::class.java.name, category.component!!.className)
        assertEquals("cat-tec", category.getStringExtra("categoryId"))
        assertNotNull(category.getStringExtra("categoryName"))
        shows.row(0).performClick()
        assertEquals(ShowActivity::class.java.name, next(home))
        home.findViewById<View>(R.id.lblAllCategories).performClick()
        assertEquals(CategoriesAllActivity::class.java.name, next(home))
        home.findViewById<View>(R.id.btnAllShows).performClick()
        assertEquals(ShowsListActivity::class.java.name, next(home))
    }

    @Test
    fun categoriesAndFeaturedThatArriveAfterTheViewIsGoneAreDropped() {
        signIn()
        val home = startHome()
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        home.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        // The fragment is detached, which destroys its view, before the two response methods
        // receive empty lists; the test passes as long as neither call throws.
        fragment.responseCategories(arrayListOf())
        fragment.responseDest(arrayListOf())
    }

    /** A full page adds a loading row while the next one loads; a short page ends the paging. */
    @Test
    fun episodesRowPagesUntilAShortPage() {
        signIn()
        val home = startHome()
        val episodes = home.findViewById<RecyclerView>(R.id.rvEpisodes)
        idleUntil { count(episodes) == 20 }
        val adapter = episodes.adapter!!
        val inserted = ArrayList<Int>()
        // The observer records the view type of the last item in each inserted range.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, n: Int) {
                inserted += adapter.getItemViewType(start + n - 1)
            }
        })
        // Scrolling to position 19, the last row of the first page, loads the next page.
        episodes.scrollToPosition(19)
        idleUntil { count(episodes) == 32 }
        // First a loading row of type 1 is inserted, then the next page's items of type 0; growth
        // from 20 to 32 means that page held 12, fewer than 20.
        assertEquals(listOf(1, 0), inserted)
        // Scrolling to the new last row loads nothing more, so the count stays at 32.
        episodes.scrollToPosition(31)
        idleUntil { true }
        assertEquals(32, count(episodes))
    }

    /** Each load replaces the local lists with the server's profile, sends pending minutes, and fetches missing downloads. */
    @Test
    fun profileMirroredMinutesSentDownloadsFetched() {
        val user = signIn()
        val api = ServiceGenerator.getInstance()
        api.addFavorite("ep-01", "EPISODE").blockingAwait()
        api.addFavorite("show-2", "SHOW").blockingAwait()
        api.addListenerLater("ep-02", "EPISODE").blockingAwait()
        api.addLike("ep-03", "EPISODE").blockingAwait()
        api.addDislike("show-3", "SHOW").blockingAwait()
        api.subscribe("show-1", "SHOW").blockingAwait()
        api.addDownloaded("ep-04", "EPISODE").blockingAwait()
        val realm = Realm.getDefaultInstance()
        // Realm gets a local favorite ep-09 that the server lacks, and 7 pending minutes for
        // ep-05.
        realm.executeTransaction {
            it.createObject(FavoriteEpisode::class.java).episodeId = "ep-09"
            it.createObject(MinutesNotSaved::class.java).apply { uuid = "ep-05"; uuidShow = "show-1"; minutes = 7 }
        }
        Thread.sleep(3100) // the app caches GET answers (this profile's URL too) for 3 s
        startHome()
        // The wait ends only when the pending minutes have been cleared and at least one
        // subscription has been copied.
        idleUntil { realm.where(MinutesNotSaved::class.java).findFirst() == null && realm.where(SubscriptionsShows::class.java).findFirst() != null }
        assertEquals(7.0, server.minutes(user.username), 0.0)
        // ep-09 is gone, which shows that the local favorites are replaced by the server's list
        // and not merged with it.
        assertEquals(listOf("ep-01"), realm.where(FavoriteEpisode::class.java).findAll().map { it.episodeId })
        assertEquals(listOf("show-2"), realm.where(FavoriteShow::class.java).findAll().map { it.showId })
        assertEquals(listOf("ep-02"), realm.where(ListenLaterEpisode::class.java).findAll().map { it.episodeId })
        assertEquals(listOf("ep-03" to true), realm.where(LikeEpisode::class.java).findAll().map { it.episodeId to it.like })
        // show-3 was disliked on the server, so its LikeShow row must have dislike set to true.
        assertEquals(listOf("show-3" to true), realm.where(LikeShow::class.java).findAll().map { it.showId to it.dislike })
        assertEquals(listOf("show-1"), realm.where(SubscriptionsShows::class.java).findAll().map { it.uuid })
        // ep-04 is marked downloaded on the server but has no local row, so the load creates one
        // with an idDownload.
        val download = realm.where(DownloadedPodcasts::class.java).equalTo("uuid", "ep-04").findFirst()!!
        val dm = RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java)
        // The DownloadManager shadow keeps the request under that idDownload, and its URI must end
        // in ep-04.wav.
        assertTrue(shadowOf(shadowOf(dm).getRequest(download.idDownload)).uri.toString().endsWith("ep-04.wav"))
    }
}
