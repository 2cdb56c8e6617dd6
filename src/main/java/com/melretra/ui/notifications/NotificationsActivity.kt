/*
 * Shows the user's notifications as a list and lets them open, play, mark, favourite, queue or
 * unsubscribe from each episode, while a bottom player fragment follows the shared media session.
 * On each resume the presenter is asked for notifications. Its answer arrives in
 * responseNotifications, which refills the list in place, flags the episode that is currently
 * playing, and re-sorts before refreshing the adapter. Adapter callbacks route taps to the
 * presenter, to local Realm records, or to the media controller. Playback changes come from the
 * media controller callback and from EventBus PlayingPodcast events, registered in onCreate and
 * released in onDestroy.
 */
package com.melretra.ui.notifications

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.melretra.App
import com.melretra.R
import com.melretra.adapters.NotificationsAdapter
import com.melretra.dialogs.ActionBottomDialogFragment
import com.melretra.dialogs.LoadingDialog
import com.melretra.dialogs.MenuDialogNotif
import com.melretra.models.FavoriteEpisode
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.NotificationPia
import com.melretra.models.SubscriptionsShows
import com.melretra.playback.PublishMediaLoadEvent
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.player.BottomPlayerFragment
import com.melretra.ui.search.PlayingPodcast
import com.melretra.utils.SimpleDividerItemDecoration
import com.melretra.utils.clearAndAddAll
import com.melretra.utils.regOnce
import com.melretra.utils.slideDown
import com.melretra.utils.slideUp
import com.melretra.utils.unRegOnce

import io.realm.Realm

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class NotificationsActivity : AppCompatActivity(), NotificationsContract.View {

    /**
     * True once the bottom player frame is on screen, either because something was playing at
     * creation or after the first playback state change; it keeps slideUp from running again on
     * later state changes.
     */
    var bottomPlayerVisible = false
    var mMediaController: MediaControllerCompat? = null
    internal lateinit var presenter: NotificationsContract.Presenter
    var adapter: NotificationsAdapter? = null
    /**
     * Handed to NotificationsAdapter in initViews and never reassigned; responseNotifications,
     * sorting and the flag updates all change this same list in place.
     */
    var notifications = ArrayList<NotificationPia>()
    private lateinit var loadingDialog: LoadingDialog

    /**
     * Created with the activity, placed into frameBottomPlayer in onCreate, and fed state and
     * metadata by the controller callback.
     */
    private var bottomPlayer: BottomPlayerFragment = BottomPlayerFragment.newInstance()
    private val eventBus:EventBus= EventBus.getDefault()

    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {

        // Any state change, including one with a null state, slides the player frame up the first
        // time, so it appears as soon as playback starts from anywhere.
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            Log.d("Home", "mediaControllerCallback onPlaybackStateChanged: state = " + state?.state)
            state?.let { playStateChange(it.state) }
            if(!bottomPlayerVisible){
                val frameBottomPlayer = findViewById<FrameLayout>(R.id.frameBottomPlayer)
                frameBottomPlayer.slideUp()
                bottomPlayerVisible = true
            }
        }

        // A null metadata is ignored, leaving the bottom player showing its last track.
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Log.d("Home", "mediaControllerCallback onMetadataChanged " + metadata?.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER))
            metadata?.let { bottomPlayer.changeMetadata(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        // Needed so onChangePlayer receives PlayingPodcast events; paired with unRegOnce in
        // onDestroy.
        eventBus regOnce this

        // The controller exists only if the app's service is available; otherwise mMediaController
        // stays null and the play/pause callback's transport calls do nothing, although it still
        // posts the load event.
        val serviceBinder = App.applicationContext().service
        serviceBinder?.let {
            mMediaController = MediaControllerCompat(this, it.mSessionToken).also {
                it.registerCallback(mMediaControllerCallback)
            }
        }
        supportFragmentManager.beginTransaction().replace(R.id.frameBottomPlayer,bottomPlayer).commit()

        loadingDialog = LoadingDialog(this)
        // Must be set before onResume calls getNotifications; setPresenter can later replace this
        // instance.
        presenter = NotificationsPresenter(this)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setDisplayShowHomeEnabled(true)
        this.supportActionBar?.title = ""
        this.supportActionBar?.setDisplayUseLogoEnabled(true)
        this.supportActionBar?.setLogo(R.drawable.ic_logo3)


        // When nothing is playing, the frame is hidden and bottomPlayerVisible stays false, so the
        // first playback state change slides it up.
        if (App.applicationContext().podcastPlaying != null){
            bottomPlayerVisible =  true
        }else{
            val frameBottomPlayer = findViewById<FrameLayout>(R.id.frameBottomPlayer)
            frameBottomPlayer.slideDown()
        }
        initViews()

    }

    fun reloadNotificationsList(){
        // Stable sorts: unread first, each group ordered by show title
        if(notifications.size>1){
            notifications.sortBy {
                it.episode.show.title
            }
        }
        if(notifications.size>1){
            notifications.sortBy {
                it.readed
            }
        }
        // Passes the count of unread items, which after the two sorts is also the index of the
        // first read item; for example, [B read, A unread, C unread] sorts by title to [A, B, C],
        // then by readed to [A, C, B], giving 2.
        adapter?.indexReaded(notifications.filter {
            !it.readed
        }.size)
        adapter?.notifyDataSetChanged()
    }

    /**
     * The incoming list is copied into the existing one, so the adapter keeps working on the same
     * instance.
     */
    override fun responseNotifications(notifications: ArrayList<NotificationPia>) {
        clearAndAddAll(this.notifications, notifications)
        for (notification in this.notifications) {
            // Only the notification whose episode matches the app's current podcast gets its
            // isPlaying flag refreshed; the others keep the flag they arrived with.
            if(App.applicationContext().podcastPlaying?.uuid == notification.episode.uuid){
                notification.episode.isPlaying = App.applicationContext().podcastPlaying?.isPlaying!!
            }

        }
        reloadNotificationsList()


    }

    override fun setPresenter(presenter: NotificationsContract.Presenter) {
        this.presenter = presenter
    }

    override fun initViews() {
        adapter = NotificationsAdapter(
                notifications,
                this,
                {
                    // The read flag is changed both through the presenter and on the local item,
                    // but the list is not re-sorted here; the item moves between groups only on
                    // the next reload.
                    presenter.setNotificationReaded(true,it.uuid)
                    notifications.filter { p->p.uuid == it.uuid }.first().readed = true
                    val intent = Intent(this, EpisodeActivity::class.java)
                    intent.putExtra("episode",it.episode)
                    startActivity(intent)
                },{
                    // The existing favourite, listen-later and subscription records are looked up
                    // once when the menu opens. They decide the menu's labels and which way each
                    // action below toggles.
                    val realm = Realm.getDefaultInstance()
                    val existFavorite = realm.where(FavoriteEpisode::class.java).equalTo("episodeId",it.episode.uuid).findFirst()
                    val existListenLater = realm.where(ListenLaterEpisode::class.java).equalTo("episodeId",it.episode.uuid).findFirst()
                    val existSubscription = realm.where(SubscriptionsShows::class.java).equalTo("uuid",it.episode.show.uuid).findFirst()
                    val menuDialog= MenuDialogNotif.newInstance(it.episode.title,existFavorite != null,existListenLater != null,it.readed,existSubscription != null)
                    menuDialog.setListener(object : MenuDialogNotif.OnItemClickListener{
                        override fun onShare() {
                            menuDialog.dismiss()
                            ActionBottomDialogFragment.newInstance(it.episode).show(supportFragmentManager,"ActionBottomDialog")
                        }

                        override fun unsubscribe() {
                            // The presenter call and the local delete happen only when a
                            // subscription record existed, but the confirmation snackbar is shown
                            // either way.
                            if(existSubscription != null){
                                presenter.unsubscribe(it.episode.show.uuid,"SHOW")
                                realm.executeTransaction {
                                    existSubscription.deleteFromRealm()
                                }
                            }
                            menuDialog.dismiss()
                            displayToast(String.format(getString(R.string.unsubscribe_show),it.episode.show.title))
                        }

                        override fun unread() {
                            presenter.setNotificationReaded(false,it.uuid)
                            notifications.filter { p->p.uuid == it.uuid }.first().readed = !it.readed
                            // Re-sorting moves the item into its new group and updates the unread
                            // count passed to the adapter.
                            reloadNotificationsList()
                            menuDialog.dismiss()
                        }

                        override fun onListenLater() {
                            // Toggles listen later: with no record, it creates one locally and
                            // calls addListenerLater; otherwise it deletes the record and calls
                            // removeListenerLater.
                            if (existListenLater == null) {
                                realm.executeTransaction { _ ->
                                    val listenLaterEpisode = realm.createObject(ListenLaterEpisode::class.java)
                                    listenLaterEpisode.episodeId = it.episode.uuid
                                }
                                presenter.addListenerLater(it.episode.uuid,"EPISODE")
                                displayToast(String.format(getString(R.string.add_episode_listenlater),it.episode.title))
                            } else {
                                realm.executeTransaction {
                                    existListenLater.deleteFromRealm()
                                }
                                presenter.removeListenerLater(it.episode.uuid,"EPISODE")
                                displayToast(String.format(getString(R.string.remove_episode_listenlater),it.episode.title))
                            }
                            menuDialog.dismiss()
                        }

                        override fun onAddFavorite() {
                            // Same toggle pattern as listen later, applied to the FavoriteEpisode
                            // record and the presenter's favourite calls.
                            if (existFavorite == null) {
                                realm.executeTransaction { _ ->
                                    val favoriteEpisode = realm.createObject(FavoriteEpisode::class.java)
                                    favoriteEpisode.episodeId = it.episode.uuid
                                }
                                presenter.addFavorite(it.episode.uuid,"EPISODE")
                                displayToast(String.format(getString(R.string.add_episode_favorite),it.episode.title))
                            } else {
                                realm.executeTransaction {
                                    existFavorite.deleteFromRealm()
                                }
                                presenter.removeFavorite(it.episode.uuid,"EPISODE")
                                displayToast(String.format(getString(R.string.remove_episode_favorite),it.episode.title))
                            }
                            menuDialog.dismiss()
                        }


                    })
                    menuDialog.show(supportFragmentManager,"options_dialog")
                },{ _, _ ->

                },
                {
                    // A play tap also marks the notification read. A playing episode is paused;
                    // any other is sent as a one-item list in PublishMediaLoadEvent, so queue
                    // index 0 refers to that episode.
                    presenter.setNotificationReaded(true,it.uuid)
                    val controls = mMediaController?.transportControls
                    if (it.episode.isPlaying){
                        controls?.pause()
                    }else{
                        EventBus.getDefault().post(PublishMediaLoadEvent(arrayListOf(it.episode)))
                        controls?.skipToQueueItem(0)
                    }
                }
        )

        // The divider, layout manager and the adapter built above are attached to the same
        // RecyclerView.
        findViewById<RecyclerView>(R.id.rvNotifications).addItemDecoration(SimpleDividerItemDecoration(this))
        findViewById<RecyclerView>(R.id.rvNotifications).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvNotifications).adapter = adapter

    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes read flags after returning from EpisodeActivity.
        presenter.getNotifications()
    }

    override fun displayToast(message: String) {
        // Messages are shown as long snackbars anchored to the root clNotifications layout.
        Snackbar.make(findViewById<ConstraintLayout>(R.id.clNotifications),message,Snackbar.LENGTH_LONG).show()
    }

    override fun displayLoading(visibility: Boolean) {
        if (visibility)
            loadingDialog.show()
        else
            loadingDialog.dismiss()
    }

    /**
     * Logs the numeric PlaybackStateCompat state and forwards it unchanged to the bottom player.
     */
    private fun playStateChange(state: Int) {
        Log.d("Home", "playStateChange " + state)
        bottomPlayer.playStateChange(state)

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    override fun onDestroy() {
        // The controller callback is removed before the activity is torn down, so no callback
        // touches views after destruction.
        mMediaController?.unregisterCallback(mMediaControllerCallback)
        super.onDestroy()
        eventBus unRegOnce this
    }

    @Subscribe
    fun onChangePlayer(event: PlayingPodcast){
        for (item in notifications){
            if (item.episode.uuid == event.podcast.uuid){
                item.episode.isPlaying = event.isPlaying
            }else{
                item.episode.isPlaying = false
            }
        }
        adapter?.notifyDataSetChanged()
    }

}
