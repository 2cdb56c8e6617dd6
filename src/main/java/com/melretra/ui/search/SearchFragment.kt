/*
 * Runs a search screen with a horizontal list of shows and a vertical list of episodes, both
 * filled by a presenter. Each non-empty edit of the search field resets paging and asks the
 * presenter for the first page of shows and of episodes. The answers come back through
 * responseShows and responseEpisodes, which drop replies for text no longer in the field, append
 * the page and advance the page counters. Scroll listeners fetch later pages until a counter
 * becomes -1. When both first replies are empty, fallback lists arrive through responseEp and
 * responseSh, and EventBus events keep the episodes' playing flags current.
 */
package com.melretra.ui.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.melretra.App
import com.melretra.R
import com.melretra.adapters.EpisodesAdapter
import com.melretra.adapters.ShowsAdapter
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
import com.melretra.ui.show.ShowActivity
import com.melretra.utils.LinearLayoutManagerWrapper
import com.melretra.utils.PAGE_SIZE
import com.melretra.utils.PaginationScrollListener
import com.melretra.utils.SimpleDividerItemDecoration
import com.melretra.utils.regOnce
import com.melretra.utils.unRegOnce

import io.realm.Realm

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SearchFragment : Fragment(), SearchContract.View {

    /**
     * Both adapters wrap the shows and episodes lists held below, so those lists are changed in
     * place and then notified. They stay null until initViews runs.
     */
    var episodesAdapter: EpisodesAdapter? = null
    var showsAdapter: ShowsAdapter? = null

    /**
     * Layout manager of the horizontal shows list, assigned only in initViews.
     * lastVisibleItemPosition reads it, so that getter fails before initViews.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager


    /**
     * Must be set through setPresenter before any search, scroll or menu callback fires, and
     * before onDestroy; otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    internal lateinit var  presenter: SearchContract.Presenter

    /**
     * Next shows page to request. 0 is the first page, and its reply clears the list; above 0 is a
     * later page; -1 means the last page has arrived, so paging stops.
     */
    var page: Int = -1
    /**
     * Same meaning as page, but for the episodes list.
     */
    var pageEP: Int = -1

    /**
     * The text of the latest search, reused by both scroll listeners when they request more pages.
     */
    var query: String = ""
    val shows = ArrayList<Show>()
    val episodes = ArrayList<Podcast>()

    /**
     * Counts replies that matched the field text since the last search. Later pages keep raising
     * it past 2, so the empty-result check fires once per search.
     */
    var responses: Int = 0
    private val eventBus = EventBus.getDefault()

    companion object {
        fun newInstance(): SearchFragment = SearchFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search, container, false)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Casts the host to HomeActivity, so hosting this fragment in any other activity throws
        // ClassCastException here.
        loadingDialog = LoadingDialog(activity as HomeActivity)
        // Registered here and unregistered in onDestroy, so onChangePlayer receives events for the
        // fragment's whole lifetime.
        eventBus.regOnce(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews dereferences view!!, so it can run only once the view exists, not in onCreate.
        initViews()


    }

    override fun responseEpisodes(episodes: ArrayList<Podcast>, searchStr: String) {
        // Cleared before the checks below, so a dropped reply still lets the scroll listener
        // request again.
        isLoadingEp = false
        if(view?.findViewById<EditText>(R.id.txtSearch) != null){

            // Ignores stale replies. If the user types "ab" and then "abc", a late reply for "ab"
            // fails this test and is discarded.
            if(searchStr == view!!.findViewById<EditText>(R.id.txtSearch).text.toString()){
                responses ++
                if(pageEP == 0)
                    this.episodes.clear()
                else if(pageEP > 0)
                    // On a later page, this removes the placeholder row that loadMoreItems added
                    // with addNullData.
                    episodesAdapter?.removeNull()

                // A short page marks the end. If PAGE_SIZE were 20, a reply of 7 items sets pageEP
                // to -1, while a full 20 moves it from 1 to 2.
                if(episodes.size < PAGE_SIZE)
                    pageEP = -1
                else
                    pageEP++

                episodes.forEachIndexed{ i, podcast ->
                    if(App.applicationContext().podcastPlaying?.uuid.equals(podcast.uuid)) {
                        podcast.isPlaying =  App.applicationContext().podcastPlaying?.isPlaying!!
                    }
                    // The index counts from 0 within this page only, so each new page starts again
                    // at 0.
                    podcast.index = i
                }

                val sizeBefore = this.episodes.size
                this.episodes.addAll(episodes)
                // Notifies only the appended range, computed from the size before the append.
                episodesAdapter?.notifyItemRangeInserted(sizeBefore,this.episodes.size - sizeBefore)

                validIsEmptyResponse()
                Log.d("size episodes: ", this.episodes.size.toString())
            }
        }



    }

    /**
     * Receives the fallback list requested by validIsEmptyResponse. It appends without touching
     * pageEP or responses and refreshes the whole adapter.
     */
    override fun responseEp(episodes: ArrayList<Podcast>) {
        this.episodes.addAll(episodes)

        this.episodes.forEach {
            if(App.applicationContext().podcastPlaying?.uuid.equals(it.uuid)) {
                it.isPlaying =  App.applicationContext().podcastPlaying?.isPlaying!!
            }
        }
        episodesAdapter?.notifyDataSetChanged()
    }

    override fun responseShows(shows: ArrayList<Show>, searchStr: String) {
        isLoading = false
        if(view?.findViewById<EditText>(R.id.txtSearch) != null){

            // Same stale-reply filter as for episodes: the search string must equal the current
            // field text.
            if(searchStr == view!!.findViewById<EditText>(R.id.txtSearch).text.toString()){
                responses++
                if(page == 0)
                    this.shows.clear()
                else if(page > 0)
                    showsAdapter?.removeNull()

                if(shows.size < PAGE_SIZE)
                    page = -1
                else
                    page++

                val sizeBefore = this.shows.size
                this.shows.addAll(shows)
                showsAdapter?.notifyItemRangeInserted(sizeBefore,this.shows.size - sizeBefore)

                validIsEmptyResponse()
                Log.d("size shows: ", this.shows.size.toString())
            }
        }

    }

    /**
     * Fallback counterpart of responseEp for shows. It appends only and does not change paging
     * state.
     */
    override fun responseSh(shows: ArrayList<Show>) {
        this.shows.addAll(shows)
        showsAdapter?.notifyDataSetChanged()
    }

    /**
     * Resets paging, the query and both lists, then builds the adapters and listeners. It needs a
     * non-null view.
     */
    override fun initViews() {
        page = 0
        pageEP = 0
        query = ""
        shows.clear()
        episodes.clear()

        isLoading = false
        isLoadingEp = false
        //Create Shows Adapter
        showsAdapter =
            ShowsAdapter(shows, activity as HomeActivity, { show: Show ->
                val intent = Intent(activity, ShowActivity::class.java)
                // A tapped show is passed to ShowActivity as the "show" extra.
                intent.putExtra("show", show)
                startActivity(intent)
            }, { show ->
                val r = Realm.getDefaultInstance()
                // A favorite row found when the menu opens decides whether the menu item adds or
                // removes the favorite.
                var favorite = r.where(FavoriteShow::class.java)
                    .equalTo("showId", show.uuid)
                    .findFirst()

                    // The third argument tells the menu whether the show is already a favorite.
                    val menuDialog = MenuDialog.newInstance(show.title, true, favorite != null)
                    menuDialog.setListener(object : MenuDialog.OnItemClickListener {
                        override fun onShare() {
                        }

                        override fun onListenLater() {
                            menuDialog.dismiss()
                        }

                        override fun onAddFavorite() {
                            // Adding writes a local FavoriteShow row in a Realm transaction and
                            // then reports it to the presenter as type "SHOW". Removing deletes
                            // that row and reports the removal.
                            if (favorite == null) {
                                r.executeTransaction {
                                    val favoriteShow = r.createObject(FavoriteShow::class.java)
                                    favoriteShow.showId = show.uuid
                                }

                                presenter.addFavorite(show.uuid, "SHOW")

                                displayToast(String.format(getString(R.string.add_show_favorite), show.title))
                            } else {
                                r.executeTransaction { favorite!!.deleteFromRealm() }

                                presenter.removeFavorite(show.uuid, "SHOW")

                                displayToast(String.format(getString(R.string.remove_show_favorite), show.title))
                            }
                            menuDialog.dismiss()
                        }

                    })
                    menuDialog.show(childFragmentManager, "account_dialog")
            })

        linearLayoutManager = LinearLayoutManagerWrapper(context, LinearLayoutManager.HORIZONTAL, false)




        view!!.findViewById<RecyclerView>(R.id.rvShows).apply {
            layoutManager = linearLayoutManager
        }
        view!!.findViewById<RecyclerView>(R.id.rvShows).adapter = showsAdapter


        // Paging for shows. loadMoreItems sets isLoading and adds a placeholder row, which keeps
        // the listener from firing again until responseShows clears the flag.
        view!!.findViewById<RecyclerView>(R.id.rvShows).addOnScrollListener(object :
            PaginationScrollListener(linearLayoutManager) {
            override fun isLastPage(): Boolean {
                // A negative page, set when a short page arrives, marks the last page.
                return page < 0
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                isLoading = true
                showsAdapter?.addNullData()
                presenter.searchShows(query, page, PAGE_SIZE)
            }
        })

        episodesAdapter =
            EpisodesAdapter(
                episodes,
                activity as HomeActivity,
                { episode: Podcast ->

                    val mMediaController = (activity as HomeActivity).mMediaController
                    val transportControls = mMediaController?.transportControls

                    // A playing episode is paused. Otherwise a load event with a one-item queue is
                    // posted and playback skips to queue item 0, which is that same episode.
                    when (episode.isPlaying) {
                        true -> {
                            transportControls?.pause()
                        }
                        false -> {
                            EventBus.getDefault().post(PublishMediaLoadEvent(arrayListOf(episode)))
                            transportControls?.skipToQueueItem(0)
                        }
                    }

                }, { episode: Podcast ->

                    val r = Realm.getDefaultInstance()
                    // Favorite and listen-later rows are both looked up when the menu opens. Their
                    // presence sets the menu labels and picks add or remove below.
                    var favorite = r.where(FavoriteEpisode::class.java)
                        .equalTo("episodeId", episode.uuid)
                        .findFirst()

                    var listenLater = r.where(ListenLaterEpisode::class.java)
                        .equalTo("episodeId", episode.uuid)
                        .findFirst()

                        var menuDialog = MenuDialog.newInstance(episode.title, false, favorite != null, listenLater != null)
                        menuDialog.setListener(object : MenuDialog.OnItemClickListener {
                            override fun onShare() {
                                menuDialog.dismiss()

                                ActionBottomDialogFragment.newInstance(episode)
                                    .show(childFragmentManager, "ActionBottomDialog")

                            }

                            override fun onListenLater() {
                                // Toggles a local ListenLaterEpisode row and mirrors the change to
                                // the presenter as type "EPISODE".
                                if (listenLater == null) {
                                    r.executeTransaction {
                                        val listenLaterEpisode = r.createObject(ListenLaterEpisode::class.java)
                                        listenLaterEpisode.episodeId = episode.uuid
                                    }
                                    presenter.addListenerLater(episode.uuid, "EPISODE")

                                    displayToast(String.format(getString(R.string.add_episode_listenlater), episode.title))
                                } else {
                                    r.executeTransaction { listenLater!!.deleteFromRealm() }
                                    presenter.removeListenerLater(episode.uuid, "EPISODE")
                                    displayToast(String.format(getString(R.string.remove_episode_listenlater), episode.title))
                                }
                                menuDialog.dismiss()
                            }

                            override fun onAddFavorite() {
                                // Same add-or-remove pattern as for show favorites, using
                                // FavoriteEpisode rows.
                                if (favorite == null) {
                                    r.executeTransaction {
                                        val favoriteEpisode = r.createObject(FavoriteEpisode::class.java)
                                        favoriteEpisode.episodeId = episode.uuid
                                    }
                                    presenter.addFavorite(episode.uuid, "EPISODE")

                                    displayToast(String.format(getString(R.string.add_episode_favorite), episode.title))
                                } else {
                                    r.executeTransaction { favorite!!.deleteFromRealm() }
                                    presenter.removeFavorite(episode.uuid, "EPISODE")

                                    displayToast(String.format(getString(R.string.remove_episode_favorite), episode.title))
                                }
                                menuDialog.dismiss()
                            }

                        })
                        menuDialog.show(childFragmentManager, "account_dialog")

                }, { episode, isDownloaded ->
                    if(isDownloaded){
                        presenter.addDownloaded(episode.uuid, "EPISODE")
                    }else{
                        presenter.removeDownloaded(episode.uuid, "EPISODE")
                    }

                }){episode: Podcast ->
                    val intent = Intent(activity, EpisodeActivity::class.java)
                    // A tapped episode is passed to EpisodeActivity as the "episode" extra.
                    intent.putExtra("episode", episode)
                    startActivity(intent)
                }
        view!!.findViewById<RecyclerView>(R.id.rvEpisodes).apply {


            addItemDecoration(SimpleDividerItemDecoration(activity as Context))
            val linearLayoutManagerEpisodes = LinearLayoutManagerWrapper(this@SearchFragment.context, LinearLayoutManager.VERTICAL, false)

            layoutManager = linearLayoutManagerEpisodes
            adapter = episodesAdapter

            // Episode paging works like show paging, but with pageEP and isLoadingEp.
            addOnScrollListener(object :
                PaginationScrollListener(linearLayoutManagerEpisodes) {
                override fun isLastPage(): Boolean {
                    return pageEP < 0
                }

                override fun isLoading(): Boolean {
                    return isLoadingEp
                }

                override fun loadMoreItems() {
                    isLoadingEp = true
                    episodesAdapter?.addNullData()
                    presenter.searchEpisodes(query, pageEP, PAGE_SIZE)
                }
            })
        }
        view!!.findViewById<EditText>(R.id.txtSearch).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke that leaves text starts a new search. Emptying the field starts
                // none, so the previous results stay on screen.
                if (s.toString() != "") {
                    searchByText(s.toString())
                }
            }
        })

        // Clearing through the right drawable empties the field, which, per the check above,
        // starts no search.
        view!!.findViewById<EditText>(R.id.txtSearch).onRightDrawableClicked { it.text.clear() }



    }

    /**
     * Treats a touch whose x lies inside the right padding area as a tap on the drawable. Such
     * touches are consumed so the EditText does not react to them, and onClicked runs only on
     * ACTION_UP.
     */
    fun EditText.onRightDrawableClicked(onClicked: (EditText) -> Unit) {
        this.setOnTouchListener { v, event ->
            var hasConsumed = false
            if (v is EditText) {
                if (event.x >= v.width - v.totalPaddingRight) {
                    if (event.action == MotionEvent.ACTION_UP && !hasConsumed) {
                        onClicked(this)
                    }
                    // Consume event and mark accordingly...
                    hasConsumed = true
                }
            }
            hasConsumed
        }
    }

    /**
     * Starts a fresh search. It resets the reply count and both page counters, clears both lists,
     * refreshes the adapters and requests the first page of each list.
     */
    fun searchByText(txt: String) {

        // Only the episodes list is scrolled back to the top.
        view!!.findViewById<RecyclerView>(R.id.rvEpisodes).scrollToPosition(0)
        val layoutMsg = view!!.findViewById<FrameLayout>(R.id.layoutMsg)
        layoutMsg.visibility = View.GONE


        responses = 0
        page = 0
        pageEP= 0
        query = txt
        shows.clear()
        episodes.clear()
        // The adapters are refreshed right after clearing, so they never bind positions that no
        // longer exist.
        showsAdapter?.notifyDataSetChanged()
        episodesAdapter?.notifyDataSetChanged()
        // Each of these two requests adds one to responses when its matching reply arrives.
        presenter.searchShows(query, page, PAGE_SIZE)
        presenter.searchEpisodes(query, pageEP, PAGE_SIZE)
    }

    override fun setPresenter(presenter: SearchContract.Presenter) {
        this.presenter = presenter
    }

    override fun displayToast(message: String) {
        // The Snackbar is anchored to clSearch, so it needs the view to exist.
        Snackbar.make(view!!.findViewById<ConstraintLayout>(R.id.clSearch), message, Snackbar.LENGTH_LONG).show()
    }

    private var loadingDialog: LoadingDialog? = null
    var isLoading: Boolean = false
    var isLoadingEp: Boolean = false
    private val lastVisibleItemPosition: Int
        get() = linearLayoutManager.findLastVisibleItemPosition()

    /**
     * Empty body: loading requests from the presenter have no visible effect on this screen.
     */
    override fun displayLoading(visibility: Boolean) {

    }

    /**
     * Called after every matched reply, but acts only when responses is exactly 2, that is, once
     * both first-page replies have arrived.
     */
    fun validIsEmptyResponse(){
        if(responses == 2){

            if(episodes.size == 0 && shows.size == 0){
                view!!.findViewById<TextView>(R.id.lblNoResults).text = "No encontr\u00e9 lo que buscas"
                view!!.findViewById<TextView>(R.id.lblNoResults).visibility = View.VISIBLE
                // When both searches come back empty, page 0 of the full episode and show lists is
                // requested. Those lists arrive through responseEp and responseSh.
                presenter.getAllEpisodes(0, PAGE_SIZE, null, null)
                presenter.getAllShows(0, PAGE_SIZE, null, null)
            }
            else{
                // At least one list has results, so the no-results label is hidden and cleared.
                view!!.findViewById<TextView>(R.id.lblNoResults).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.lblNoResults).text = ""
            }
        }
    }
    override fun onDestroy() {
        // The presenter is released before the fragment finishes destroying, and unregistering
        // follows so no events arrive afterwards.
        presenter.onDestroy()
        super.onDestroy()
        eventBus.unRegOnce(this)
    }

    @Subscribe
    fun onChangePlayer(event: PlayingPodcast) {
        episodes.forEach {
            // Only the episode whose uuid matches the event takes the event's state. Every other
            // episode is marked not playing, and the whole adapter is refreshed.
            if(it.uuid == event.podcast.uuid){
                it.isPlaying = event.isPlaying
            }else{
                it.isPlaying = false
            }
        }
        episodesAdapter?.notifyDataSetChanged()
    }
}
