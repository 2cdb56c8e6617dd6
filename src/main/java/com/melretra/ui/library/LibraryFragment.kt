/*
 * Runs the library screen inside HomeActivity. A row of four buttons switches between a favorites
 * pager, a downloads list, a listen-later list and a three-column grid of subscribed shows. The
 * presenter passed to setPresenter is asked for listen-later episodes, subscribed shows and a
 * new-episode count on each resume; its response callbacks append to the fragment's lists and
 * notify the adapters. The downloads list is read straight from Realm when its button is tapped.
 * Playing flags come from the app's current podcast on load and are updated by PlayingPodcast
 * events received over EventBus between onCreate and onDestroy.
 */
package com.melretra.ui.library

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.melretra.App
import com.melretra.R
import com.melretra.adapters.EpisodesFavoritesAdapter
import com.melretra.adapters.MySubscriptionsAdapter
import com.melretra.models.DownloadedPodcasts
import com.melretra.models.Podcast
import com.melretra.models.Show
import com.melretra.playback.PublishMediaLoadEvent
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.library.favorites.FavoritesFragment
import com.melretra.ui.library.favorites.FavoritesPresenter
import com.melretra.ui.search.PlayingPodcast
import com.melretra.ui.show.ShowActivity
import com.melretra.utils.SimpleDividerItemDecoration
import com.melretra.utils.ViewPagerAdapter
import com.melretra.utils.regOnce
import com.melretra.utils.unRegOnce

import io.realm.Realm

import kotlinx.android.synthetic.main.fragment_library.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class LibraryFragment : Fragment(), LibraryContract.View {

    /**
     * Created in initViews, so it is null before the view exists; that is why every notify goes
     * through ?.
     */
    var episodesAdapter: EpisodesFavoritesAdapter? = null
    var showsAdapter: MySubscriptionsAdapter? = null
    var episodesDownloadedAdapter: EpisodesFavoritesAdapter? = null
    /**
     * Must be set through setPresenter before onResume runs, otherwise the first presenter call
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var presenter: LibraryContract.Presenter
    /**
     * Listen-later rows. Cleared on each resume and refilled by responseEpisodes.
     */
    var episodes = arrayListOf<Podcast>()
    /**
     * Downloaded rows, built from Realm by getEpisodesDownloaded rather than by the presenter.
     */
    private var episodesDownloaded = arrayListOf<Podcast>()
    private var shows = arrayListOf<Show>()
    private val eventBus = EventBus.getDefault()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy, so onChangePlayer receives events for the whole
        // fragment lifetime, not only while the view exists.
        eventBus.regOnce(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        eventBus.unRegOnce(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_library, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Clearing before the presenter calls makes each resume rebuild the lists. Without it,
        // responseEpisodes and responseShows would append a second copy of every row. The
        // downloads list is not cleared here; its button clears it.
        episodes.clear()
        shows.clear()
        presenter.getListenerLaterEpisodes()
        presenter.getSubscribedShows()
        presenter.newsEpisodesCount()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun initViews() {
        val adapter = ViewPagerAdapter(childFragmentManager)

        // The instance created with true is added under the title "Shows" and the one created with
        // false under "Episodios". The presenters are not stored here.
        val favoritesPodcasts = FavoritesFragment.newInstance(true)
        FavoritesPresenter(favoritesPodcasts)
        val favoritesShows = FavoritesFragment.newInstance(false)
        FavoritesPresenter(favoritesShows)

        adapter.addFragment(favoritesPodcasts, "Shows")
        adapter.addFragment(favoritesShows, "Episodios")
        // The !! fails fast if the synthetic view lookup returns null, for example when this is
        // called before the layout is inflated.
        viewPager!!.adapter = adapter
        tabLayout!!.setupWithViewPager(viewPager)

        // The numbers 1 to 4 are the section ids that selectedButton and disabledButton switch on.
        btnFavorites.setOnClickListener {
            selectedButton(1)
        }

        // Each tap reloads the list from Realm, so it reflects the current database rows. The
        // clear stops every tap from appending the rows again.
        btnDownloads.setOnClickListener {
            selectedButton(2)
            episodesDownloaded.clear()
            getEpisodesDownloaded()
        }

        btnListenerLater.setOnClickListener {
            selectedButton(3)
        }

        btnMyShows.setOnClickListener {
            selectedButton(4)
        }

        //Set recycler view episodes
        episodesAdapter = EpisodesFavoritesAdapter(episodes, activity as HomeActivity,
            {
                // Toggles playback. If this episode is marked playing, the controller pauses it.
                // Otherwise a load event carrying a one-item list with just this episode is
                // posted, and queue index 0 is this episode's position in that list. Nothing
                // happens if the activity has no media controller.
                val mMediaController = (activity as HomeActivity).mMediaController
                val controlador =(mMediaController)?.transportControls
                if(it.isPlaying){
                    controlador?.pause()
                }else{
                    EventBus.getDefault().post(PublishMediaLoadEvent(arrayListOf(it)))
                    controlador?.skipToQueueItem(0)
                }
            },
            {
                // Opens the episode screen with the clicked Podcast under the "episode" extra.
                val intent = Intent(activity, EpisodeActivity::class.java)
                intent.putExtra("episode", it)
                startActivity(intent)
            },
            { podcast, download ->
                if (download) {
                    // Records or removes the download for this uuid. In this list the row stays
                    // visible either way; only the downloads list below drops the row.
                    presenter.addDownloaded(podcast.uuid, "EPISODE")
                } else {
                    presenter.removeDownloaded(podcast.uuid, "EPISODE")
                }
            },{podcast ->
                presenter.deletedListenerLater(podcast.uuid, "EPISODE")
                // Removes by uuid rather than by object, so every entry sharing the uuid goes. The
                // presenter call handles the stored record.
                episodes.removeAll(episodes.filter { it.uuid.equals(podcast.uuid) })
                episodesAdapter?.notifyDataSetChanged()
            }
        )
        rvListenerLater.addItemDecoration(SimpleDividerItemDecoration(activity))
        val linearLayoutManager = LinearLayoutManager(activity)
        rvListenerLater.layoutManager = linearLayoutManager
        rvListenerLater.adapter = episodesAdapter

        //Set recycler view downloads
        episodesDownloadedAdapter = EpisodesFavoritesAdapter(episodesDownloaded,
            activity as HomeActivity,
            {
                // Same play/pause toggle as the listen-later list: pause if playing, otherwise
                // publish a one-item queue and skip to index 0.
                val mMediaController = (activity as HomeActivity).mMediaController
                val controlador =(mMediaController)?.transportControls
                if(it.isPlaying){
                    controlador?.pause()
                }else{
                    EventBus.getDefault().post(PublishMediaLoadEvent(arrayListOf(it)))
                    controlador?.skipToQueueItem(0)
                }
            },
            {
                val intent = Intent(activity, EpisodeActivity::class.java)
                intent.putExtra("episode", it)
                startActivity(intent)
            },
            { podcast, download ->
                if (download) {
                    presenter.addDownloaded(podcast.uuid, "EPISODE")
                } else {
                    presenter.removeDownloaded(podcast.uuid, "EPISODE")
                    // Unlike the listen-later list, un-downloading here also drops the row at
                    // once, so the list matches what getEpisodesDownloaded would read back.
                    episodesDownloaded.remove(podcast)
                    episodesDownloadedAdapter?.notifyDataSetChanged()
                }
            }, DownloadedEpisodeMenuHandler(this)
        )
        rvDownloads.addItemDecoration(SimpleDividerItemDecoration(activity))
        val linearDownloads = LinearLayoutManager(activity)
        rvDownloads.layoutManager = linearDownloads
        rvDownloads.adapter = episodesDownloadedAdapter

        //Set recycler view shows
        showsAdapter = MySubscriptionsAdapter(shows,  activity as HomeActivity,
            {
                val intent = Intent(activity, ShowActivity::class.java)
                intent.putExtra("show", it)
                startActivity(intent)
            },{show ->
                presenter.deletedSubscription(show)
                // As with listen-later, the row is removed by uuid after the presenter is told,
                // and the grid is refreshed.
                shows.removeAll(shows.filter { it.uuid.equals(show.uuid) })
                showsAdapter?.notifyDataSetChanged()
            })
        // Three columns, scrolling vertically, not reversed.
        val gridLayoutManager = GridLayoutManager(activity, 3, LinearLayoutManager.VERTICAL, false)
        rvMyShows.layoutManager = gridLayoutManager
        rvMyShows.adapter = showsAdapter
    }

    /**
     * Before storing, each incoming episode whose uuid matches the app's current podcast copies
     * that podcast's playing flag. This lets the row show pause rather than play on first display.
     */
    override fun responseEpisodes(episodes: ArrayList<Podcast>) {
        episodes.forEach {
            if(App.applicationContext().podcastPlaying?.uuid.equals(it.uuid)){
                it.isPlaying = App.applicationContext().podcastPlaying?.isPlaying!!
            }
        }
        // Appends rather than replaces, which relies on onResume having cleared the list first.
        this.episodes.addAll(episodes)
        episodesAdapter?.notifyDataSetChanged()
    }

    override fun responseNewEpisodesCount(count: Int) {
        // The badge shows the raw count; for example, 0 is shown as "0", not hidden.
        episodes_badge.text = count.toString()
    }

    override fun responseShows(shows: ArrayList<Show>) {
        this.shows.addAll(shows)
        showsAdapter?.notifyDataSetChanged()
    }

    override fun displayToast(message: String) {
        // Anchored to clLibrary and shown for Snackbar.LENGTH_LONG.
        Snackbar.make(clLibrary, message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * This screen has no loading indicator, so the call is accepted and ignored.
     */
    override fun displayLoading(visibility: Boolean) {

    }

    override fun setPresenter(presenter: LibraryContract.Presenter) {
        this.presenter = presenter
    }

    /**
     * Shows one section and highlights its icon and label, then hides and dims the other three
     * through disabledButton. For example, 2 shows rvDownloads and calls disabledButton with 1, 3
     * and 4. Values outside 1 to 4 change nothing.
     */
    fun selectedButton(button: Int){
        when(button){
            1 -> {
                lyFavorites.visibility  = View.VISIBLE
                iconFavorites.setImageDrawable(ContextCompat.getDrawable(activity as HomeActivity, R.drawable.ic_library_favorites_on))
                lblFavorites.setTextColor(Color.parseColor("#00BEFB"))
                disabledButton(2)
                disabledButton(3)
                disabledButton(4)
            }
            2 -> {
                rvDownloads.visibility = View.VISIBLE
                iconDownloads.setImageDrawable(ContextCompat.getDrawable(activity as HomeActivity, R.drawable.ic_library_download_on))
                lblDownloads.setTextColor(Color.parseColor("#00BEFB"))
                disabledButton(1)
                disabledButton(3)
                disabledButton(4)
            }
            3 -> {
                rvListenerLater.visibility = View.VISIBLE
                iconListenerLater.setImageDrawable(ContextCompat.getDrawable(activity as HomeActivity, R.drawable.ic_library_playlist_on))
                lblListenerLater.setTextColor(Color.parseColor("#00BEFB"))
                disabledButton(1)
                disabledButton(2)
                disabledButton(4)
            }
            4 -> {
                rvMyShows.visibility = View.VISIBLE
                iconMyShows.setImageDrawable(ContextCompat.getDrawable(activity as HomeActivity, R.drawable.myshows_on))
                lblMyShows.setTextColor(Color.parseColor("#00BEFB"))
                disabledButton(1)
                disabledButton(2)
                disabledButton(3)
            }
        }
    }

    /**
     * The reverse of selectedButton for a single section: it sets the view to GONE, uses the off
     * icon and a white label. Values outside 1 to 4 are ignored.
     */
    fun disabledButton(button: Int){
        when(button){
            1 -> {
                lyFavorites.visibility  = View.GONE
                iconFavorites.setImageDrawable(ContextCompat.getDrawable(activity as HomeActivity, R.drawable.ic_library_favorites_off))
                lblFavorites.setTextColor(ContextCompat.getColor(activity as HomeActivity, android.R.color.white))
            }
            2 -> {
                rvDownloads.visibility = View.GONE
                iconDownloads.setImageDrawable(ContextCompat.getDrawable(activity as HomeActivity, R.drawable.ic_library_download_off))
                lblDownloads.setTextColor(ContextCompat.getColor(activity as HomeActivity, android.R.color.white))
            }
            3 -> {
                rvListenerLater.visibility = View.GONE
                iconListenerLater.setImageDrawable(ContextCompat.getDrawable(activity as HomeActivity, R.drawable.ic_library_playlist_off))
                lblListenerLater.setTextColor(ContextCompat.getColor(activity as HomeActivity, android.R.color.white))
            }
            4 -> {
                rvMyShows.visibility = View.GONE
                iconMyShows.setImageDrawable(ContextCompat.getDrawable(activity as HomeActivity, R.drawable.myshows_off))
                lblMyShows.setTextColor(ContextCompat.getColor(activity as HomeActivity, android.R.color.white))
            }
        }
    }

    /**
     * Reads every DownloadedPodcasts row from the default Realm on the calling thread and maps
     * each to a Podcast. It appends, so the caller must clear episodesDownloaded first, as the
     * downloads button does.
     */
    fun getEpisodesDownloaded(){
        val realm = Realm.getDefaultInstance()
        val downloadedEpisodes = realm.where(DownloadedPodcasts::class.java).findAll()
        downloadedEpisodes.forEach {
            val uuidEpisode = it.uuid
            val subtitle = it.subtitle
            val title = it.title
            // The row's title becomes the Show title, while its subtitle becomes the Podcast title
            // below. Swapping these would show the show name as the episode name.
            val show = Show(uuid = it.uuidShow, title = title)
            val duration = it.duration
            val photo = it.avatar
            val author = it.author
            val podcast = Podcast(uuid = uuidEpisode, avatar = photo, show = show, title = subtitle, duration =  duration, author = author)
            episodesDownloaded.add(podcast)
        }
        // A second pass, after all rows exist, copies the playing flag onto the row matching the
        // app's current podcast, as responseEpisodes does.
        episodesDownloaded.forEach {
            if(App.applicationContext().podcastPlaying?.uuid.equals(it.uuid)){
                it.isPlaying = App.applicationContext().podcastPlaying?.isPlaying!!
            }
        }
        episodesDownloadedAdapter?.notifyDataSetChanged()
    }

    /**
     * For each list, the episode with the event's uuid takes the event's flag and every other
     * episode is set to false. Only rows with that uuid can stay marked playing.
     */
    @Subscribe
    fun onChangePlayer(event: PlayingPodcast) {
        episodes.forEach {
            if(it.uuid.equals(event.podcast.uuid)){
                it.isPlaying = event.isPlaying
            } else{
                it.isPlaying = false
            }
        }
        episodesAdapter?.notifyDataSetChanged()

        episodesDownloaded.forEach {
            if(it.uuid.equals(event.podcast.uuid)){
                it.isPlaying = event.isPlaying
            } else{
                it.isPlaying = false
            }
        }
        episodesDownloadedAdapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * Takes no arguments. The presenter is attached afterwards through setPresenter.
         */
        fun newInstance(): LibraryFragment {
            return LibraryFragment()
        }
    }

}
