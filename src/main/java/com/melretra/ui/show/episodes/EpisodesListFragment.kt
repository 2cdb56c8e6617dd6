/*
 * Shows a show's episodes as a paged list and sends each episode's actions to a presenter.
 * onViewCreated creates a presenter if none was injected, then initViews reads the subscription
 * state from Realm. It builds the adapter with click, menu, download and detail callbacks,
 * attaches a pagination scroll listener and requests the first page. The presenter replies through
 * responseEpisodes, which appends the page and moves the page counter, and through
 * responseEpisodesUnlistened, which marks unlistened items. The scroll listener and
 * responseEpisodes share page and isLoadingEp, so a new page is requested only after the previous
 * one has arrived.
 */
package com.melretra.ui.show.episodes

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.melretra.R
import com.melretra.adapters.EpisodesShowAdapter
import com.melretra.dialogs.ActionBottomDialogFragment
import com.melretra.dialogs.MenuDialog
import com.melretra.models.FavoriteEpisode
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.Podcast
import com.melretra.models.SubscriptionsShows
import com.melretra.playback.PublishMediaLoadEvent
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.show.ShowActivity
import com.melretra.utils.PAGE_SIZE
import com.melretra.utils.PaginationScrollListener
import com.melretra.utils.SimpleDividerItemDecoration

import io.realm.Realm

import kotlinx.android.synthetic.main.fragment_episode.*

import org.greenrobot.eventbus.EventBus

class EpisodesListFragment : Fragment(), EpisodesListContract.View {

    /**
     * setPresenter may fill this before the view exists; otherwise onViewCreated builds an
     * EpisodesListPresenter.
     */
    internal lateinit var presenter: EpisodesListContract.Presenter
    /**
     * The adapter holds this same list instance, so initViews clears it instead of reassigning it,
     * and changes show up after notifyDataSetChanged.
     */
    private var episodes = arrayListOf<Podcast>()
    /**
     * Holds the uuids of unlistened episodes. It stays empty until responseEpisodesUnlistened
     * replaces it.
     */
    private var episodesUnlistened = arrayListOf<String>()
    lateinit var idShow: String
    /**
     * Set by loadMoreItems and cleared by responseEpisodes. The first request in initViews does
     * not set it.
     */
    var isLoadingEp = false
    var adapter: EpisodesShowAdapter? = null
    var isSubscripted = false

    /**
     * The next page to request, starting at 0. A value of -1 means the last page was reached,
     * which isLastPage checks.
     */
    var page: Int = 0

    companion object {
        fun newInstance(idShow: String): EpisodesListFragment {
            val fragment = EpisodesListFragment()
            val bundle = Bundle()
            bundle.putString("idShow", idShow)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws if no arguments bundle exists; a missing key gives an empty string.
        idShow = arguments!!.getString("idShow", "")

        return inflater.inflate(R.layout.fragment_episode, container, false)
    }

    /**
     * Example: with 10 episodes loaded and a full page arriving, the new items get indexes 10, 11
     * and so on, and page goes up by one. A short page sets page to -1 and stops further loads.
     */
    override fun responseEpisodes(episodes: ArrayList<Podcast>) {
        isLoadingEp = false
        // Later pages were preceded by addNullData in loadMoreItems, so that entry is removed
        // first; the first page has none.
        if (page > 0)
            adapter?.removeNull()

        if (episodes.size < PAGE_SIZE)
            page = -1
        else
            page += 1

        var indexInAdapter = this.episodes.size
        for (episode in episodes) {
            // If the unlistened ids have not arrived yet, the flags come out false until
            // responseEpisodesUnlistened recomputes them.
            if (isSubscripted) {
                episode.unlistened = episodesUnlistened.contains(episode.uuid)
            }
            episode.index = indexInAdapter
            indexInAdapter++
        }

        this.episodes.addAll(episodes)
        adapter?.notifyDataSetChanged()

    }


    /**
     * The reply may come before or after the episode pages, so flags are recomputed over every
     * episode already loaded.
     */
    override fun responseEpisodesUnlistened(episodes: ArrayList<String>) {
        episodesUnlistened = episodes
        if (this.episodes.size >0) {
            for (episode in this.episodes) {
                episode.unlistened = episodesUnlistened.contains(episode.uuid)
            }
            adapter?.notifyDataSetChanged()
        }
    }

    override fun setPresenter(presenter: EpisodesListContract.Presenter) {
        this.presenter = presenter

    }

    override fun displayLoading(visibility: Boolean) {
    }

    override fun displayToast(message: String) {
        // Needs the inflated view, because clEpisodes comes from the fragment's layout.
        val snackBar = Snackbar.make(clEpisodes,
            message,
            Snackbar.LENGTH_LONG)
        snackBar.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps a presenter injected through setPresenter.
        if (!this::presenter.isInitialized) {
            this.presenter = EpisodesListPresenter(this)
        }

        initViews()
    }

    override fun initViews() {
        val realm = Realm.getDefaultInstance()
        val subscriptionShow =
            realm.where(SubscriptionsShows::class.java).equalTo("uuid", idShow).findFirst()
        // Subscription is checked once per initViews, and it controls whether unlistened flags are
        // applied at all.
        isSubscripted = subscriptionShow != null

        // Resets paging so the first request asks for page 0 into an empty list.
        page = 0
        episodes.clear()
        adapter = EpisodesShowAdapter(episodes,
            activity as ShowActivity,
            {
                // Publishes the whole loaded list, then jumps to the clicked episode's index; this
                // relies on index matching its position in that list.
                EventBus.getDefault().post(PublishMediaLoadEvent(episodes))
                (this.activity as ShowActivity).mMediaController?.transportControls?.skipToQueueItem(it.index.toLong())
                Log.d("index: ", it.index.toString())
            },
            {
                val realm = Realm.getDefaultInstance()
                // The existing favorite and listen-later rows set the dialog's toggles and decide
                // later whether to add or remove. They are captured when the dialog opens.
                val favorite = realm.where(FavoriteEpisode::class.java)
                    .equalTo("episodeId", it.uuid)
                    .findFirst()

                val listenLater = realm.where(ListenLaterEpisode::class.java)
                    .equalTo("episodeId", it.uuid)
                    .findFirst()

                val dialog = MenuDialog.newInstance(it.title, false, favorite != null, listenLater != null)
                dialog.setListener(object : MenuDialog.OnItemClickListener {

                    override fun onShare() {
                        dialog.dismiss()

                        ActionBottomDialogFragment.newInstance(it)
                            .show(this@EpisodesListFragment.childFragmentManager,
                                "ActionBottomDialog")
                    }

                    override fun onListenLater() {
                        // With no local row, a row is created and the presenter told to add.
                        // Otherwise the row is deleted and the presenter told to remove. Each
                        // branch shows a message formatted with the title.
                        if (listenLater == null) {

                            realm.executeTransaction { _ ->
                                val listenLater = realm.createObject(ListenLaterEpisode::class.java)
                                listenLater.episodeId = it.uuid
                            }
                            presenter.addListenerLater(it.uuid, "EPISODE")
                            val message: String = getString(R.string.add_episode_listenlater)
                            displayToast(String.format(message, it.title))

                        } else {
                            realm.executeTransaction {
                                listenLater.deleteFromRealm()
                            }

                            presenter.removeListenerLater(it.uuid, "EPISODE")

                            val message: String = getString(R.string.remove_episode_listenlater)
                            displayToast(String.format(message, it.title))
                        }

                        dialog.dismiss()
                    }

                    override fun onAddFavorite() {
                        // Works the same way as onListenLater, using FavoriteEpisode rows and the
                        // presenter's favorite calls.
                        if (favorite == null) {

                            realm.executeTransaction { _ ->
                                val favoriteEpisode = realm.createObject(FavoriteEpisode::class.java)
                                favoriteEpisode.episodeId = it.uuid
                            }
                            presenter.addFavorite(it.uuid, "EPISODE")

                            val message: String = getString(R.string.add_episode_favorite)
                            displayToast(String.format(message, it.title))

                        } else {
                            realm.executeTransaction {
                                favorite.deleteFromRealm()
                            }

                            presenter.removeFavorite(it.uuid, "EPISODE")

                            val message: String = getString(R.string.remove_episode_favorite)
                            displayToast(String.format(message, it.title))
                        }

                        dialog.dismiss()
                    }
                })
                dialog.show(childFragmentManager, "account_dialog")
            },
            { podcast, downloaded ->
                if (downloaded)
                    // The adapter reports the new downloaded state, and it is forwarded with
                    // content type "EPISODE".
                    presenter.addDownloaded(podcast.uuid, "EPISODE")
                else
                    presenter.removeDownloaded(podcast.uuid, "EPISODE")
            },
            {
                val intent = Intent(activity, EpisodeActivity::class.java)
                // Passes the selected Podcast itself to EpisodeActivity under the "episode" key.
                intent.putExtra("episode", it)
                startActivity(intent)
            })

        rvEpisodes.addItemDecoration(SimpleDividerItemDecoration(activity))
        val lmanager = LinearLayoutManager(activity)
        rvEpisodes.layoutManager = lmanager
        rvEpisodes.adapter = adapter
        rvEpisodes.addOnScrollListener(object : PaginationScrollListener(lmanager) {
            override fun isLastPage(): Boolean {
                // Reads the -1 set by responseEpisodes when a short page arrives.
                return page < 0
            }

            override fun isLoading(): Boolean {
                return isLoadingEp
            }

            override fun loadMoreItems() {
                // Setting the flag before the request keeps further scroll events from sending a
                // duplicate request for the same page.
                isLoadingEp = true
                adapter?.addNullData()

                Log.d("callapi", "callapi")
                presenter.getEpisodes(idShow, page, PAGE_SIZE)
            }
        })

        if (isSubscripted) {
            // The unlistened ids are requested alongside the first page, and whichever reply
            // arrives second completes the flags.
            presenter.episodesUnlistened(idShow)
        }
        presenter.getEpisodes(idShow, page, PAGE_SIZE)
    }

    override fun onDestroy() {
        // The presenter is released before the fragment's own teardown.
        presenter.onDestroy()
        super.onDestroy()
    }
}
