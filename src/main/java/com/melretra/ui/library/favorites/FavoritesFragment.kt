/*
 * Lists either favorite shows or favorite episodes, and the "isTabShows" argument given to
 * newInstance picks which one. Each resume clears the active list and asks the presenter for data,
 * which comes back through responseShows or responseEpisodes and is appended in place. Every item
 * menu opens a MenuDialog whose listener toggles Realm records for favorites or listen-later,
 * passes the change to the presenter and edits the list. The EventBus PlayingPodcast events keep
 * episode play flags current; registration happens in onCreate and is undone in onDestroy.
 * setPresenter must run before onResume.
 */
package com.melretra.ui.library.favorites

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.melretra.App
import com.melretra.R
import com.melretra.adapters.EpisodesFavoritesAdapter
import com.melretra.adapters.ShowsFavoritesAdapter
import com.melretra.dialogs.ActionBottomDialogFragment
import com.melretra.dialogs.LoadingDialog
import com.melretra.dialogs.MenuDialog
import com.melretra.models.FavoriteEpisode
import com.melretra.models.FavoriteShow
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.Podcast
import com.melretra.models.Show
import com.melretra.playback.PublishMediaLoadEvent
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.search.PlayingPodcast
import com.melretra.ui.show.ShowActivity
import com.melretra.utils.SimpleDividerItemDecoration
import com.melretra.utils.regOnce
import com.melretra.utils.unRegOnce

import io.realm.Realm

import kotlinx.android.synthetic.main.fragment_favorites.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FavoritesFragment : Fragment(), FavoritesContract.View {

    /**
     * Set only through setPresenter, and any use before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var presenter: FavoritesContract.Presenter
    /**
     * These lists are cleared and refilled in place, and each change is followed by
     * notifyDataSetChanged on the matching adapter.
     */
    internal var episodes = ArrayList<Podcast>()
    internal var shows = ArrayList<Show>()
    var showsAdapter: ShowsFavoritesAdapter? = null
    var episodesAdapter: EpisodesFavoritesAdapter? = null
    /**
     * The default is replaced by the fragment argument in onCreateView, before initViews reads it.
     */
    var isTabShows: Boolean = true
    private lateinit var loadingDialog: LoadingDialog
    private val eventBus = EventBus.getDefault()

    companion object {
        fun newInstance(shows: Boolean): FavoritesFragment {
            val f = FavoritesFragment()
            val args = Bundle()
            args.putBoolean("isTabShows", shows)
            f.arguments = args

            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This throws if the fragment has no arguments at all, which happens when it is built
        // without newInstance; a missing key falls back to showing shows.
        isTabShows = arguments!!.getBoolean("isTabShows", true)
        val view = inflater.inflate(R.layout.fragment_favorites, container, false)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both this cast and the ones in initViews fail with ClassCastException if the host
        // activity is not a HomeActivity.
        loadingDialog = LoadingDialog(activity as HomeActivity)
        // This is paired with unRegOnce in onDestroy, so the subscription covers the whole
        // fragment lifetime and not just its view.
        eventBus.regOnce(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onResume() {
        super.onResume()

        // Clearing before the request matters because responses append: three favorites fetched on
        // two resumes stay three items instead of six.
        if (isTabShows) {
            shows.clear()
            presenter.getFavoritesShows()
        } else {
            episodes.clear()
            presenter.getFavoritesEpisodes()
        }
    }

    /**
     * This appends rather than replaces and relies on onResume having cleared the list.
     */
    override fun responseShows(shows: ArrayList<Show>) {
        this.shows.addAll(shows)
        showsAdapter?.notifyDataSetChanged()
    }

    override fun setPresenter(presenter: FavoritesContract.Presenter) {
        this.presenter = presenter
    }

    override fun initViews() {
        if (isTabShows) { //para saber que tipo de items vamos a a mostrar
            showsAdapter = ShowsFavoritesAdapter(shows, activity as HomeActivity, { show ->
                val intent = Intent(activity, ShowActivity::class.java)
                intent.putExtra("show", show)
                startActivity(intent)
            }, { show ->
                val realm = Realm.getDefaultInstance()
                val fav = realm.where(FavoriteShow::class.java)!!.equalTo("showId", show.uuid).findFirst()

                val menuDialog = MenuDialog.newInstance(show.title, true, (fav != null))
                menuDialog.setListener(object : MenuDialog.OnItemClickListener {
                    override fun onShare() {

                    }

                    // Shows have no listen-later action, so this only closes the menu.
                    override fun onListenLater() {
                        menuDialog.dismiss()
                    }

                    override fun onAddFavorite() {
                        if (fav == null) {
                            realm.executeTransaction {
                                val favoriteShow = realm.createObject(FavoriteShow::class.java)
                                favoriteShow.showId = show.uuid
                            }
                            presenter.addFavorite(show.uuid, "SHOW")
                            displayToast(String.format(getString(R.string.add_show_favorite), show.title))
                        } else {
                            realm.executeTransaction {
                                fav.deleteFromRealm()
                            }

                            presenter.removeFavorite(show.uuid, "SHOW")
                            displayToast(String.format(getString(R.string.remove_show_favorite), show.title))
                            shows.remove(show)
                            showsAdapter?.notifyDataSetChanged()
                        }

                        menuDialog.dismiss()
                    }

                })

                menuDialog.show(this.childFragmentManager, "account_dialog")
            })
            // Shows are laid out in a vertical grid with three columns.
            val layoutManager = GridLayoutManager(activity as Context, 3, RecyclerView.VERTICAL, false);
            rvFavorites.layoutManager = layoutManager
            rvFavorites.adapter = showsAdapter
        } else {
            episodesAdapter = EpisodesFavoritesAdapter(episodes, activity as HomeActivity,
                    { podcast ->
                        val controls = (activity as HomeActivity).mMediaController?.transportControls

                        if (podcast.isPlaying) {
                            controls?.pause()
                        } else {
                            // The load event carries a queue of just this episode, so queue item 0
                            // is that episode.
                            EventBus.getDefault().post(PublishMediaLoadEvent(arrayListOf(podcast)))
                            controls?.skipToQueueItem(0L)
                        }
                    }, { ep ->
                val intent = Intent(activity, EpisodeActivity::class.java)
                intent.putExtra("episode", ep)
                startActivity(intent)
            }, { podcast, download ->
                if(download){
                    presenter.addDownloaded(podcast.uuid, "EPISODE")
                }else{
                    presenter.removeDownloaded(podcast.uuid, "EPISODE")
                }
            }, { podcast ->
        val realm = Realm.getDefaultInstance()
        val fav = realm.where(FavoriteEpisode::class.java)!!.equalTo("episodeId", podcast.uuid).findFirst()
        val listen = realm.where(ListenLaterEpisode::class.java)!!.equalTo("episodeId", podcast.uuid).findFirst()

        val menuDialog = MenuDialog.newInstance(podcast.title, false, (fav != null), (listen != null))
        menuDialog.setListener(object : MenuDialog.OnItemClickListener {
            // The menu closes first, and then the share sheet opens for the same podcast.
            override fun onShare() {
                menuDialog.dismiss()
                val dialog = ActionBottomDialogFragment.newInstance(podcast)
                dialog.show(childFragmentManager, "ActionBottomDialog")
            }

            override fun onListenLater() {
                // A null snapshot means the episode was not marked for later, so this tap adds the
                // record.
                if (listen == null) {
                    realm.executeTransaction {
                        val listenLaterEpisode = realm.createObject(ListenLaterEpisode::class.java)
                        listenLaterEpisode.episodeId = podcast.uuid
                    }
                    presenter.addListenerLater(podcast.uuid, "EPISODE")
                    displayToast(String.format(getString(R.string.add_episode_listenlater), podcast.title))
                } else {
                    realm.executeTransaction {
                        listen.deleteFromRealm()
                    }

                    presenter.removeListenerLater(podcast.uuid, "EPISODE")
                    displayToast(String.format(getString(R.string.remove_episode_listenlater), podcast.title))
                    // This list holds favourites, so only an episode that is no longer one leaves it.
                    if (fav == null) {
                        episodes.remove(podcast)
                        episodesAdapter?.notifyDataSetChanged()
                    }
                }

                menuDialog.dismiss()
            }

            override fun onAddFavorite() {
                if (fav == null) {
                    realm.executeTransaction {
                        val favoriteEpisode = realm.createObject(FavoriteEpisode::class.java)
                        favoriteEpisode.episodeId = podcast.uuid
                    }
                    presenter.addFavorite(podcast.uuid, "EPISODE")
                    displayToast(String.format(getString(R.string.add_episode_favorite), podcast.title))
                } else {
                    realm.executeTransaction {
                        fav.deleteFromRealm()
                    }

                    presenter.removeFavorite(podcast.uuid, "EPISODE")
                    displayToast(String.format(getString(R.string.remove_episode_favorite), podcast.title))
                    // Unfavoriting always drops the episode here, even when it stays in
                    // listen-later.
                    episodes.remove(podcast)
                    episodesAdapter?.notifyDataSetChanged()
                }

                menuDialog.dismiss()
            }

        })

        menuDialog.show(this.childFragmentManager, "account_dialog")
            })

            // Only the episode list gets dividers and a single-column layout.
            rvFavorites.addItemDecoration(SimpleDividerItemDecoration(activity as Context))

            rvFavorites.layoutManager = LinearLayoutManager(activity as Context)
            rvFavorites.adapter = episodesAdapter
        }
    }

    override fun responseEpisodes(episodes: ArrayList<Podcast>) {
        for (podcast in episodes) {
            // Newly fetched items copy the play state of the app's current podcast: if the one
            // playing has uuid "a" and isPlaying true, the fetched item "a" shows as playing.
            if (App.applicationContext().podcastPlaying?.uuid.equals(podcast.uuid)) {
                podcast.isPlaying = App.applicationContext().podcastPlaying?.isPlaying!!
            }
        }
        this.episodes.addAll(episodes)
        episodesAdapter?.notifyDataSetChanged()
    }

    override fun displayToast(message: String) {
        // clFavorites comes from the inflated layout, so this needs the fragment's view to exist.
        Snackbar.make(clFavorites, message, Snackbar.LENGTH_LONG).show()
    }

    override fun displayLoading(visibility: Boolean) {
        if (visibility) {
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The guard lets destruction go ahead when setPresenter never ran, which would otherwise
        // throw.
        if (::presenter.isInitialized) {
            presenter.onDestroy()
        }
        eventBus.unRegOnce(this)
    }

    @Subscribe
    fun onChangePlayer(event: PlayingPodcast) {
        for (podcast in episodes) {
            if (podcast.uuid == event.podcast.uuid) {
                podcast.isPlaying = event.isPlaying
            } else {
                podcast.isPlaying = false
            }
        }
        episodesAdapter?.notifyDataSetChanged()
    }
}
