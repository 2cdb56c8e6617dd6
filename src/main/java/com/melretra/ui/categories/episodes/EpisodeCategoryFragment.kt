/*
 * Shows a category's episodes in a RecyclerView, either as one top list or as recent episodes
 * fetched page by page, and serves as the View for an EpisodesCategoryContract presenter. The
 * presenter's results arrive in responseEpisodes, which appends them to the list the adapter holds
 * and then advances or ends paging. Adapter callbacks open an episode, toggle favorite and
 * listen-later records in Realm, toggle downloads, and start or pause playback. EventBus
 * PlayingPodcast events keep each row's isPlaying flag in line with the player. The fragment needs
 * its arguments from newInstance and a host of type EpisodesCategoryActivity.
 */
package com.melretra.ui.categories.episodes

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.melretra.App
import com.melretra.R
import com.melretra.adapters.EpisodesCategoryAdapter
import com.melretra.dialogs.ActionBottomDialogFragment
import com.melretra.dialogs.LoadingDialog
import com.melretra.dialogs.MenuDialog
import com.melretra.models.FavoriteEpisode
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.Podcast
import com.melretra.playback.PublishMediaLoadEvent
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.search.PlayingPodcast
import com.melretra.utils.PAGE_SIZE
import com.melretra.utils.SimpleDividerItemDecoration
import com.melretra.utils.regOnce
import com.melretra.utils.unRegOnce
import io.realm.Realm
import kotlinx.android.synthetic.main.fragment_episode_category.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import ru.alexbykov.nopaginate.callback.OnLoadMoreListener
import ru.alexbykov.nopaginate.paginate.NoPaginate

class EpisodeCategoryFragment : Fragment(), EpisodesCategoryContract.View {

    /**
     * True selects the top list loaded by getTop, and false selects paged recent episodes;
     * onCreateView sets it from the arguments.
     */
    var isTapTop: Boolean = true
    /**
     * Holds the next page index for getRecentEpisodes, or -1 once a short page shows that no more
     * exist; it changes only in paged mode.
     */
    var page: Int = 0
    private var noPaginate: NoPaginate? = null
    lateinit var categoryId: String
    internal lateinit var presenter: EpisodesCategoryContract.Presenter
    private lateinit var loadingDialog: LoadingDialog
    var episodesRecentAdapter: EpisodesCategoryAdapter? = null
    /**
     * This is the same list object the adapter was given, so it is filled in place and never
     * replaced.
     */
    private var episodes = arrayListOf<Podcast>()


    private val eventBus = EventBus.getDefault()

    companion object {

        // Packs both values into the arguments bundle, which onCreateView reads back with
        // arguments!!, so this factory is the way to build the fragment.
        fun newInstance(top: Boolean, categoryId: String): EpisodeCategoryFragment {
            val episodeCategoryFragment = EpisodeCategoryFragment()
            val args = Bundle()
            args.putBoolean("isTapTop", top)
            args.putString("categoryId", categoryId)
            episodeCategoryFragment.arguments = args

            return episodeCategoryFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isTapTop = arguments!!.getBoolean("isTapTop", true)
        categoryId = arguments!!.getString("categoryId", "")
        return inflater.inflate(R.layout.fragment_episode_category, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the host to be EpisodesCategoryActivity; onDestroy undoes the EventBus
        // registration made here.
        loadingDialog = LoadingDialog(activity as EpisodesCategoryActivity)
        eventBus.regOnce(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    /**
     * The presenter calls this with each fetched batch. In paged mode a short batch ends paging:
     * if PAGE_SIZE were 20, a batch of 12 sets page to -1 and stops NoPaginate, while a batch of
     * 20 moves page from 0 to 1.
     */
    override fun responseEpisodes(episodes: ArrayList<Podcast>) {
        if (!isTapTop) {
            if (episodes.size < PAGE_SIZE) {
                page = -1
                noPaginate?.setNoMoreItems(true)
            } else {
                page++
            }
        }

        // Copies the app's playing flag onto the episode whose uuid matches the app's current
        // podcast, so that row agrees with playback.
        for (podcast in episodes) {
            if (App.applicationContext().podcastPlaying?.uuid.equals(podcast.uuid)) {
                podcast.isPlaying = App.applicationContext().podcastPlaying?.isPlaying!!
            }
        }

        this.episodes.addAll(episodes)
        episodesRecentAdapter?.notifyDataSetChanged()
    }

    override fun setPresenter(presenter: EpisodesCategoryContract.Presenter) {
        this.presenter = presenter
    }

    override fun initViews() {
        // The adapter receives four callbacks in this order: open an episode, show its menu,
        // toggle its download, toggle its playback.
        episodesRecentAdapter = EpisodesCategoryAdapter(episodes, activity as EpisodesCategoryActivity, {
            val intent = Intent(activity, EpisodeActivity::class.java)
            intent.putExtra("episode", it)
            startActivity(intent)

        }, { podcast ->

            val realm = Realm.getDefaultInstance()
            // Looks up existing favorite and listen-later records by episode uuid. Whether they
            // exist sets the menu's initial states and decides below whether each action adds or
            // removes a record.
            val fav = realm.where(FavoriteEpisode::class.java).equalTo("episodeId", podcast.uuid).findFirst()
            val listenLat = realm.where(ListenLaterEpisode::class.java).equalTo("episodeId", podcast.uuid).findFirst()
            val menuDialog = MenuDialog.newInstance(podcast.title, false, fav != null, listenLat != null)

            menuDialog.setListener(object : MenuDialog.OnItemClickListener {
                override fun onShare() {
                    menuDialog.dismiss()
                    ActionBottomDialogFragment.newInstance(podcast)
                        .show(childFragmentManager, "ActionBottomDialog")
                }

                override fun onListenLater() {


                    // The local Realm record is written first, then the presenter is told, then a
                    // Snackbar names the episode.
                    if (listenLat == null) {
                        realm.executeTransaction {
                            val listenLater = realm.createObject(ListenLaterEpisode::class.java)
                            listenLater.episodeId = podcast.uuid
                        }

                        presenter.addListenerLater(podcast.uuid, "EPISODE")
                        displayToast(String.format(getString(R.string.add_episode_listenlater), podcast.title))
                    } else {
                        realm.executeTransaction {
                            listenLat.deleteFromRealm()
                        }
                        presenter.removeListenerLater(podcast.uuid, "EPISODE")
                        displayToast(String.format(getString(R.string.remove_episode_listenlater), podcast.title))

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

                    }
                    menuDialog.dismiss()
                }
            })
            menuDialog.show(childFragmentManager, "account_dialog")
        }, { podcast: Podcast, isChecked: Boolean ->
            if (isChecked)
                // The checkbox state chooses between the add and remove download calls.
                presenter.addDownloaded(podcast.uuid, "EPISODE")
            else
                presenter.removeDownloaded(podcast.uuid, "EPISODE")
        },
        {
            val transportControls =
                (activity as EpisodesCategoryActivity).mMediaController?.transportControls
            // A playing episode is paused. Otherwise a one-item list is published to load and
            // playback jumps to index 0, where that episode sits.
            when (it.isPlaying) {
                true -> transportControls?.pause()
                false -> {
                    EventBus.getDefault().post(PublishMediaLoadEvent(arrayListOf(it)))
                    transportControls?.skipToQueueItem(0L)
                }
            }
        })
        when (isTapTop) {
            true -> {
                rvEpisodes.addItemDecoration(SimpleDividerItemDecoration(activity))
                val layoutManager = LinearLayoutManager(activity)
                rvEpisodes.layoutManager = layoutManager
                rvEpisodes.adapter = episodesRecentAdapter
                // A view made again for the same fragment asks again, so the list starts empty.
                episodes.clear()
                presenter.getTop(categoryId)
            }
            false -> {
                rvEpisodes.addItemDecoration(SimpleDividerItemDecoration(activity))
                val layoutManager = LinearLayoutManager(activity)
                rvEpisodes.layoutManager = layoutManager
                rvEpisodes.adapter = episodesRecentAdapter

                // NoPaginate calls onLoadMore as the list nears its end; the page guard stops
                // requests once responseEpisodes has set page to -1.
                noPaginate = NoPaginate.with(rvEpisodes)
                    .setOnLoadMoreListener(object : OnLoadMoreListener {
                        override fun onLoadMore() {
                            if (page > -1) {
                                presenter.getRecentEpisodes(
                                    categoryId, page, PAGE_SIZE, "CREATION_DATE", null
                                )
                            }
                        }
                    })
                    .build()
            }
        }

    }

    override fun displayToast(message: String) {
        // Messages appear as a long Snackbar anchored on clEpisodes.
        Snackbar.make(clEpisodes, message, Snackbar.LENGTH_LONG).show()
    }

    override fun displayLoading(visibility: Boolean) {
        when (visibility) {
            true -> loadingDialog.show()
            false -> loadingDialog.dismiss()
        }
    }

    override fun onDestroy() {
        // The presenter is told before the fragment finishes destroying, and the EventBus
        // registration from onCreate is removed last.
        presenter.onDestroy()
        super.onDestroy()
        eventBus.unRegOnce(this)
    }

    /**
     * Sets the event's episode to the event's playing state and every other episode to false, then
     * redraws the whole list.
     */
    @Subscribe
    fun onChangePlayer(event: PlayingPodcast) {
        for (podcast in episodes) {
            if (podcast.uuid.equals(event.podcast.uuid))
                podcast.isPlaying = event.isPlaying
            else
                podcast.isPlaying = false
        }

        episodesRecentAdapter?.notifyDataSetChanged()

    }

}
