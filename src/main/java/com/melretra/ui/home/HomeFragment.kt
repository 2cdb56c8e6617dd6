/*
 * Builds the home screen as the view half of a presenter contract. It asks the presenter for the
 * profile, categories, downloaded episodes and featured ("dest") items, and the presenter answers
 * through the response methods, which fill in-memory lists and notify the adapters. The profile
 * reply rebuilds the local Realm tables for favorites, listen-later, likes and subscriptions, and
 * only when that async write ends are shows and the first episode page requested. Episode paging
 * uses pageEP both as the next page to fetch and, at -1, as the end marker, while isLoadingEp
 * blocks overlapping requests. Menu toggles update Realm first and then mirror the change through
 * the presenter.
 */
package com.melretra.ui.home

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.melretra.R
import com.melretra.adapters.CategoriesHomeAdapter
import com.melretra.adapters.DestAdapter
import com.melretra.adapters.EpisodesHomeAdapter
import com.melretra.adapters.ShowsAdapter
import com.melretra.dialogs.ActionBottomDialogFragment
import com.melretra.dialogs.LoadingDialog
import com.melretra.dialogs.MenuDialog
import com.melretra.models.Category
import com.melretra.models.DownloadedPodcasts
import com.melretra.models.FavoriteEpisode
import com.melretra.models.FavoriteShow
import com.melretra.models.LikeEpisode
import com.melretra.models.LikeShow
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.MinutesNotSaved
import com.melretra.models.Podcast
import com.melretra.models.ProfileUser
import com.melretra.models.Show
import com.melretra.models.SubscriptionsShows
import com.melretra.playback.PublishMediaLoadEvent
import com.melretra.ui.categories.CategoriesAllActivity
import com.melretra.ui.categories.episodes.EpisodesCategoryActivity
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.profile.statistics.StaticsActivity
import com.melretra.ui.show.ShowActivity
import com.melretra.ui.shows.ShowsListActivity
import com.melretra.utils.PAGE_SIZE
import com.melretra.utils.PaginationScrollListener
import com.melretra.utils.SimpleDividerItemDecoration
import com.melretra.utils.deletePodcast
import com.melretra.utils.downloadPodcast
import com.melretra.utils.encryptPodcast
import com.melretra.utils.isPodcastDownloaded

import io.realm.Realm
import io.realm.RealmResults
import io.realm.kotlin.where

import kotlinx.android.synthetic.main.fragment_home.*

import org.greenrobot.eventbus.EventBus

import ru.alexbykov.nopaginate.paginate.NoPaginate

class HomeFragment : Fragment(), HomeContract.View {

    /**
     * Created in onCreate, before any view exists, so displayLoading can use it from any later
     * presenter callback.
     */
    private lateinit var loadingDialog: LoadingDialog
    private var noPaginate: NoPaginate? = null

    /**
     * Set either by setPresenter or by onViewCreated, and it must be set before initViews runs,
     * because initViews calls it straight away.
     */
    internal lateinit var presenter: HomeContract.Presenter
    var showsAdapter: ShowsAdapter? = null
    var adapter: EpisodesHomeAdapter? = null
    var categoriesAdapter:CategoriesHomeAdapter? = null
    var destAdapter:DestAdapter? = null

    /**
     * Starts at -1 and is set to 0 by initViews. getData only checks it for being non-negative, so
     * profile replies that arrive before initViews load nothing.
     */
    var page = -1
    /**
     * Next episode page to request. At -1 it means the last page has been reached, which is what
     * isLastPage reports to the scroll listener.
     */
    var pageEP = -1



    var isLoading = false
    /**
     * Set by loadMoreItems and cleared by responseEpisodes, so the scroll listener does not
     * request the same page twice while a reply is pending.
     */
    var isLoadingEp = false

    /**
     * The same list object is handed to ShowsAdapter, so appending here and calling
     * notifyItemRangeInserted is how new rows reach the screen.
     */
    val shows = arrayListOf<Show>()

    val episodes = arrayListOf<Podcast>()

    /**
     * Index 0 holds an empty Podcast added by responseDest as the statistics entry, and the real
     * episodes follow it.
     */
    val dest = arrayListOf<Podcast>()
    val categories = arrayListOf<Category>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        loadingDialog = LoadingDialog(activity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps a presenter injected through setPresenter and only builds the default
        // HomePresenter when none is set yet.
        if (!this::presenter.isInitialized) {
            presenter = HomePresenter(this)
        }

        // Runs here rather than in onCreate because initViews touches the inflated views
        // (rvEpisodes, rvShows and others).
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // The notification badge is refreshed on every resume, not only on first creation.
        presenter.notificationsCount()
    }

    override fun responseEpisodes(episodes:  ArrayList<Podcast>) {
        isLoadingEp = false
        // check weather is last page or not

        if (pageEP > 0){
            // Only later pages were started by loadMoreItems, which appends a null placeholder
            // row. The first page comes from getData without one, so nothing is removed at pageEP
            // 0.
            adapter?.removeNull()
        }

        // A reply shorter than PAGE_SIZE is treated as the last page. For example, a full page
        // fetched at pageEP 2 moves it to 3, while a short one sets it to -1 and stops further
        // loading.
        if (episodes.size < PAGE_SIZE) {
            pageEP = -1
        } else {
            pageEP++
        }

        // The index restarts at 0 for every page, so it is the position within this reply, not
        // within the whole list.
        episodes.forEachIndexed { index, podcast ->
            podcast.index = index
        }

        // Captured before addAll so the notified range starts where the old list ended. With 20
        // items and 10 new ones, the range is (20, 10).
        val previousSize: Int = this.episodes.size

        this.episodes.addAll(episodes)
        adapter?.notifyItemRangeInserted(previousSize, (this.episodes.size - previousSize))

    }

    /**
     * Resets paging and the backing lists, starts the four presenter requests, and wires the
     * episode and show lists and the two navigation buttons.
     */
    override fun initViews() {
        page = 0
        pageEP = 0

        shows.clear()

        episodes.clear()
        dest.clear()

        // Shows and episodes are not requested here. They follow from getData, once the profile
        // reply has rebuilt the local Realm tables.
        presenter.getProfileUser()
        presenter.getCategories()
        presenter.getDownloadedEpisodes()
        presenter.getDest()

        // Sends any locally stored listening minutes through the presenter before the home lists
        // load.
        saveMinutes()
        // The first callback plays an episode. The second opens its options menu, whose toggles
        // read and write the local Realm records.
        adapter =
            EpisodesHomeAdapter(episodes, activity as HomeActivity, { episode ->
                EventBus.getDefault().post(PublishMediaLoadEvent(arrayListOf(episode)))
                val mMediaController = (activity as HomeActivity).mMediaController
                val controls: MediaControllerCompat.TransportControls? = mMediaController?.transportControls
                controls?.skipToQueueItem(0)
            }, { episode ->
                val realm = Realm.getDefaultInstance()
                // Both records are looked up once when the menu opens. The menu flags and the
                // add/remove branches below use this snapshot.
                val favItem = realm.where<FavoriteEpisode>().equalTo("episodeId", episode.uuid).findFirst()
                val listenItem = realm.where<ListenLaterEpisode>().equalTo("episodeId", episode.uuid).findFirst()

                val optionsMenu = MenuDialog.newInstance(episode.title ,false, favItem != null, listenItem != null)
                optionsMenu.setListener(object : MenuDialog.OnItemClickListener {
                    override fun onShare() {
                        optionsMenu.dismiss()
                        val dialogFragment = ActionBottomDialogFragment.newInstance(episode)
                        dialogFragment.show(childFragmentManager, "ActionBottomDialog")
                    }

                    override fun onListenLater() {
                        // With no local record, it creates one and asks the presenter to add the
                        // episode. Otherwise it deletes the record and asks the presenter to
                        // remove it. Realm is changed first, then the request is sent.
                        if (listenItem == null){
                            realm.executeTransaction {
                                val listenLaterEpisode: ListenLaterEpisode = realm.createObject(
                                    ListenLaterEpisode::class.java)
                                listenLaterEpisode.episodeId = episode.uuid
                            }
                            presenter.addListenerLater(episode.uuid, "EPISODE")
                            var str = getString(R.string.add_episode_listenlater)
                            // Inserts the episode title into the format placeholder of the string
                            // resource.
                            str = String.format(str, episode.title)
                            displayToast(str)
                        } else {
                            realm.executeTransaction { listenItem.deleteFromRealm() }
                            presenter.removeListenerLater(episode.uuid, "EPISODE")
                            var str = getString(R.string.remove_episode_listenlater)
                            str = String.format(str, episode.title)
                            displayToast(str)
                        }
                        optionsMenu.dismiss()
                    }

                    override fun onAddFavorite() {
                        if (favItem == null){
                            realm.executeTransaction {
                                val favoriteEpisode: FavoriteEpisode = realm.createObject(
                                    FavoriteEpisode::class.java)
                                favoriteEpisode.episodeId = episode.uuid
                            }
                            presenter.addFavorite(episode.uuid, "EPISODE")
                            var str = getString(R.string.add_episode_favorite)
                            str = String.format(str, episode.title)
                            displayToast(str)
                        } else {
                            realm.executeTransaction { favItem.deleteFromRealm() }
                            presenter.removeFavorite(episode.uuid, "EPISODE")
                            var str = getString(R.string.remove_episode_favorite)
                            str = String.format(str, episode.title)
                            displayToast(str)
                        }
                        optionsMenu.dismiss()
                    }

                })
                optionsMenu.show(childFragmentManager, "account_dialog")
            })

        rvEpisodes.addItemDecoration(SimpleDividerItemDecoration(activity))

        // The scroll listener gets the same layout manager as the list, so it can tell when the
        // last visible item nears the end.
        val horizontalLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rvEpisodes.layoutManager = horizontalLayoutManager
        rvEpisodes.adapter = adapter
        rvEpisodes.addOnScrollListener(object : PaginationScrollListener(horizontalLayoutManager) {
            override fun isLastPage(): Boolean {
                return pageEP < 0
            }

            override fun isLoading(): Boolean {
                return isLoadingEp
            }

            // Marks a load in progress, shows a null placeholder row and requests the current
            // pageEP. responseEpisodes then undoes the first two steps.
            override fun loadMoreItems() {
                isLoadingEp = true
                adapter?.addNullData()
                presenter.getEpisodesByUser(pageEP, PAGE_SIZE, "CREATION_DATE")
            }
        })


        // A tap opens ShowActivity with the whole Show in the intent. The second callback opens a
        // favorite-only options menu.
        showsAdapter =
            ShowsAdapter(shows, activity as HomeActivity, { show ->
                val i = Intent(activity, ShowActivity::class.java)
                i.putExtra("show", show)
                startActivity(i)
            }, { show ->
                val realm = Realm.getDefaultInstance()
                // Show favorites are matched on showId, while episode favorites are matched on
                // episodeId.
                val realmItem = realm.where<FavoriteShow>().equalTo("showId", show.uuid).findFirst()

                val optionsMenu = MenuDialog.newInstance(show.title ,true, realmItem != null)
                optionsMenu.setListener(object : MenuDialog.OnItemClickListener {
                    override fun onShare() {
                    }

                    override fun onListenLater() {
                        optionsMenu.dismiss()
                    }

                    override fun onAddFavorite() {
                        // Same toggle as for episodes, but on FavoriteShow records with the "SHOW"
                        // type sent to the presenter.
                        if (realmItem == null){
                            realm.executeTransaction {
                                val favoriteShow: FavoriteShow = realm.createObject(
                                    FavoriteShow::class.java)
                                favoriteShow.showId = show.uuid
                            }
                            presenter.addFavorite(show.uuid, "SHOW")
                            var str = getString(R.string.add_show_favorite)
                            str = String.format(str, show.title)
                            displayToast(str)
                        } else {
                            realm.executeTransaction { realmItem.deleteFromRealm() }
                            presenter.removeFavorite(show.uuid, "SHOW")
                            var str = getString(R.string.remove_show_favorite)
                            str = String.format(str, show.title)
                            displayToast(str)
                        }
                        optionsMenu.dismiss()
                    }

                })
                optionsMenu.show(childFragmentManager, "account_dialog")

            })


        // A two-row grid that scrolls horizontally.
        val gridLayoutManager = GridLayoutManager(activity, 2, GridLayoutManager.HORIZONTAL, false)
        rvShows.layoutManager = gridLayoutManager
        rvShows.adapter = showsAdapter

        lblAllCategories.setOnClickListener {
            startActivity(Intent(activity, CategoriesAllActivity::class.java))
        }

        btnAllShows.setOnClickListener {
            startActivity(Intent(activity, ShowsListActivity::class.java))
        }
    }

    /**
     * Appends without clearing. The list is emptied only by initViews, so each reply adds after
     * the current rows.
     */
    override fun responseShows(shows: ArrayList<Show>) {
        val previousSize: Int = this.shows.size
        this.shows.addAll(shows)
        showsAdapter?.notifyItemRangeInserted(previousSize, (this.shows.size - previousSize))
    }

    override fun setPresenter(presenter: HomeContract.Presenter) {
        this.presenter = presenter
    }

    override fun displayToast(message: String) {
        // The view may already be gone when a presenter reply arrives. In that case the message is
        // dropped instead of passed to Snackbar.
        if (clHome != null){
            Snackbar.make(clHome, message, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun displayLoading(visibility: Boolean) {
        if (visibility) loadingDialog.show() else loadingDialog.dismiss()

        noPaginate?.showLoading(visibility)
    }

    /**
     * Replaces all local favorite, listen-later, like and subscription records with the server
     * profile, then triggers getData.
     */
    override fun responseProfileUser(profile: ProfileUser) {
        Log.d("profile: ", profile.toString())
        val realm = Realm.getDefaultInstance()

        // All six queries are run first, and then their results are deleted together in one
        // synchronous transaction. This way the async rebuild below starts from empty tables.
        val listenLaterEpisode: RealmResults<ListenLaterEpisode> = realm.where<ListenLaterEpisode>().findAll()
        val favoriteEpisode: RealmResults<FavoriteEpisode> = realm.where<FavoriteEpisode>().findAll()
        val favoriteShow: RealmResults<FavoriteShow> = realm.where<FavoriteShow>().findAll()
        val likeEpisodes: RealmResults<LikeEpisode> = realm.where<LikeEpisode>().findAll()
        val likeShows: RealmResults<LikeShow> = realm.where<LikeShow>().findAll()
        val subscriptions: RealmResults<SubscriptionsShows> = realm.where<SubscriptionsShows>().findAll()

        realm.executeTransaction {
            listenLaterEpisode.deleteAllFromRealm()
            favoriteEpisode.deleteAllFromRealm()
            favoriteShow.deleteAllFromRealm()
            likeEpisodes.deleteAllFromRealm()
            likeShows.deleteAllFromRealm()
            subscriptions.deleteAllFromRealm()

        }

        // The lambda receives a background Realm that shadows the outer one. Likes and dislikes
        // share the LikeEpisode and LikeShow tables and are told apart only by the flags: a
        // disliked episode gets like=false and dislike=true.
        realm.executeTransactionAsync({ realm ->
            profile.favorites?.episodes?.forEach{
                val b = realm.createObject(FavoriteEpisode::class.java)
                b.episodeId = it.episodeUuid
            }
            profile.favorites?.shows?.forEach{
                val b = realm.createObject(FavoriteShow::class.java)
                b.showId = it.showUuid
            }

            profile.listenLater?.episodes?.forEach {
                val b = realm.createObject(ListenLaterEpisode::class.java)
                b.episodeId = it.episodeUuid
            }

            profile.likes?.episodes?.forEach {
                val b = realm.createObject(LikeEpisode::class.java)
                b.episodeId = it.episodeUuid
                b.like = true
                b.dislike = false

            }
            profile.likes?.shows?.forEach {
                val b = realm.createObject(LikeShow::class.java)
                b.showId = it.showUuid
                b.like = true
                b.dislike = false

            }
            profile.dislikes?.episodes?.forEach {
                val b = realm.createObject(LikeEpisode::class.java)
                b.episodeId = it.episodeUuid
                b.like = false
                b.dislike = true

            }
            profile.dislikes?.shows?.forEach {
                val b = realm.createObject(LikeShow::class.java)
                b.showId = it.showUuid
                b.like = false
                b.dislike = true

            }
            // Subscriptions store the show's uuid in the record's uuid field, not in a showId
            // field.
            profile.subscriptions?.shows?.forEach {
                val b = realm.createObject(SubscriptionsShows::class.java)
                b.uuid = it.showUuid
            }

        },{ getData() },{ getData() })


    }

    /**
     * Replaces the category list and builds a new adapter on every reply, instead of appending as
     * shows and episodes do.
     */
    override fun responseCategories(cat: ArrayList<Category>) {
        categories.clear()
        categories.addAll(cat)

        categoriesAdapter =
            CategoriesHomeAdapter(categories, activity as HomeActivity ){ category ->
                val i = Intent(activity, EpisodesCategoryActivity::class.java)
                i.putExtra("categoryName", category.name)
                i.putExtra("categoryId", category.uuid)
                startActivity(i)
            }

        rvCategories?.addItemDecoration(SimpleDividerItemDecoration(activity as HomeActivity))

        val horizontalLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // The view may be gone when the reply arrives, as the decoration above allows.
        rvCategories?.layoutManager = horizontalLayoutManager
        rvCategories?.adapter = categoriesAdapter
    }

    /**
     * Requests only after initViews has set page to 0. Shows are always fetched as page 0 with
     * size 10, and episodes at the current pageEP.
     */
    fun getData(){
        if (page >= 0) {
            presenter.getShowsByUser(0, 10)
            presenter.getEpisodesByUser(pageEP, PAGE_SIZE, "CREATION_DATE")
        }
    }

    /**
     * Forwards every stored MinutesNotSaved record to the presenter, one call per record.
     */
    fun saveMinutes(){
        val realm = Realm.getDefaultInstance()
        val minutsNotSaved: RealmResults<MinutesNotSaved> = realm.where<MinutesNotSaved>().findAll()

        minutsNotSaved.forEach {
            Log.d("minutes", it.uuid)
            presenter.saveMinutes(it.uuid, it.uuidShow,it.minutes)
        }
    }

    override fun onDestroy() {
        // The presenter is released before the fragment's own teardown.
        presenter.onDestroy()
        super.onDestroy()
    }

    /**
     * For each episode the server lists as downloaded, it reconciles the files on disk and upserts
     * the matching DownloadedPodcasts record.
     */
    override fun responseDownladedEpisodes(episodes: java.util.ArrayList<Podcast>) {
        val realm = Realm.getDefaultInstance()

        episodes.forEach {
            val realmItem = realm.where<DownloadedPodcasts>().equalTo("uuid", it.uuid).findFirst()
            val encryptedExists = isPodcastDownloaded(it.uuid, activity as HomeActivity)
            val mp3Exists = isPodcastDownloaded(it.uuid + ".mp3", activity as HomeActivity)
            var idDownload = 0L
            // The four cases are: no file, which starts an mp3 download; mp3 only, which encrypts
            // on a new thread; both files, which deletes the mp3; and encrypted only, which does
            // nothing. idDownload stays 0 unless a download was started.
            if (!encryptedExists && !mp3Exists) {
                idDownload = downloadPodcast(it.audioFile, it.uuid + ".mp3", activity as HomeActivity)
            } else if (!encryptedExists && mp3Exists){
                Thread(Runnable {
                    encryptPodcast(it.uuid, activity as HomeActivity)
                }).start()

            } else if (encryptedExists && mp3Exists) {
                deletePodcast(it.uuid + ".mp3", activity as HomeActivity)
            }

            // A missing record is created with show and episode details. An existing one only gets
            // idDownload, so an episode already encrypted has it set to 0.
            if (realmItem == null) {
                realm.executeTransaction { realm ->
                    val mySavedPodcast: DownloadedPodcasts = realm.createObject(
                        DownloadedPodcasts::class.java)
                    mySavedPodcast.uuid = it.uuid
                    mySavedPodcast.uuidShow = it.show.uuid
                    mySavedPodcast.title = it.show.title
                    mySavedPodcast.subtitle = it.title
                    mySavedPodcast.avatar = it.avatar
                    mySavedPodcast.author = it.author
                    mySavedPodcast.duration = it.duration
                    mySavedPodcast.idDownload = idDownload
                }
            } else {
                realm.executeTransaction { realmItem.idDownload = idDownload }
            }



        }
    }

    /**
     * Appends the statistics entry and then this reply's episodes, and builds a new adapter over
     * the list.
     */
    override fun responseDest(episodes: ArrayList<Podcast>) {
        // first page entry opens the statistics screen
        val statistic =  Podcast()
        dest.add(statistic)
        dest.addAll(episodes)

        destAdapter = DestAdapter(dest, activity as HomeActivity, {  podcast, position ->
            if (position == 0){
                startActivity(Intent(activity, StaticsActivity::class.java))
            } else {
                val i = Intent(activity, EpisodeActivity::class.java)
                i.putExtra("episode", podcast)
                startActivity(i)
            }
        },{ podcast, downloaded ->

            if (downloaded) {
                presenter.addDownloaded(podcast.uuid, "EPISODE")
            } else {
                presenter.removeDownloaded(podcast.uuid, "EPISODE")
            }

        },{
            // Plays the same way as the episode list: a one-item queue, then a skip to index 0.
            EventBus.getDefault().post(PublishMediaLoadEvent(arrayListOf(it)))
            val mMediaController = (activity as HomeActivity).mMediaController
            val controls: MediaControllerCompat.TransportControls? = mMediaController?.transportControls
            controls?.skipToQueueItem(0)
        })

        // The view may be gone when the reply arrives.
        vpDest?.adapter = destAdapter
    }

    override fun responseNotificationsCount(count: Int) {
        // The count is passed straight to the hosting HomeActivity's badge.
        Log.d("notificationscount", count.toString())
        (activity as HomeActivity).updateBadge(count)
    }

    companion object {

        /**
         * Returns a fresh fragment with no arguments. The presenter is created later, in
         * onViewCreated.
         */
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }

    }
}
