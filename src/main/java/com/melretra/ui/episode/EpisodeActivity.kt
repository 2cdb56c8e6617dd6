/*
 * Shows one podcast episode: its details, like and dislike state, library icons, a comments and
 * about pager, and a bottom player tied to the app's media session. onCreate takes either a uuid
 * or a serialized Podcast from the intent and always asks the presenter for the episode by uuid.
 * episodeResponse stores the result, builds the views once (guarded by initViewLaunch) and fills
 * them through loadData. A MediaControllerCompat callback, registered in onCreate and unregistered
 * in onDestroy, forwards playback state and metadata to the bottom player and the play icon. App
 * bar offset changes show or hide the episode title in the toolbar.
 */
package com.melretra.ui.episode

import android.graphics.Color
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.melretra.App
import com.melretra.R
import com.melretra.dialogs.ActionBottomDialogFragment
import com.melretra.models.DownloadedPodcasts
import com.melretra.models.FavoriteEpisode
import com.melretra.models.LikeEpisode
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.Podcast
import com.melretra.playback.PublishMediaLoadEvent
import com.melretra.ui.episode.about.AboutFragment
import com.melretra.ui.episode.comments.CommentsFragment
import com.melretra.ui.episode.comments.CommentsPresenter
import com.melretra.ui.player.BottomPlayerFragment
import com.melretra.ui.show.onDataChange
import com.melretra.utils.Util
import com.melretra.utils.ViewPagerAdapter
import com.melretra.utils.removeDownloadEnqueue
import com.melretra.utils.slideDown
import com.melretra.utils.slideUp

import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.math.abs

import kotlinx.android.synthetic.main.activity_episode.*

import org.greenrobot.eventbus.EventBus

class EpisodeActivity : AppCompatActivity(), AppBarLayout.OnOffsetChangedListener,
    EpisodeContract.View, onDataChange {

    // region properties
    private val PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.7f
    private var bottomPlayer: BottomPlayerFragment = BottomPlayerFragment.newInstance()
    /**
     * True once frameBottomPlayer has been slid into view, either in onCreate because something is
     * playing or on the first playback state change, so the slide-up runs only once.
     */
    var bottomPlayerVisible = false
    /**
     * Starts at -1 so the first offset never matches and is always handled; a repeated offset
     * returns early.
     */
    var lastOffset = -1; // proper way to check which state the offset is set
    var episode: Podcast? = null
    var episodeUuid = ""
    /**
     * Guards initViews so it runs only once, whether it is started from the intent's Podcast or
     * from the first episodeResponse; a second run would rebuild the pager and attach every
     * listener again.
     */
    var initViewLaunch = false
    /**
     * False until the play icon is first clicked; while false, a click loads this episode into the
     * player queue instead of toggling playback.
     */
    var isPlaying = false
    var mMediaController: MediaControllerCompat? = null
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            Log.d("Home", "mediaControllerCallback onPlaybackStateChanged: state = ${state?.state}")
            // A null state skips the forwarding, but the bottom player is still slid up below.
            state?.let { playStateChange(it.state) }
            if (!bottomPlayerVisible) {
                slideUp(frameBottomPlayer)
                bottomPlayerVisible = true
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Log.d("Home", "mediaControllerCallback onMetadataChanged ${metadata?.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)}")
            metadata?.let {
                bottomPlayer.changeMetadata(it)
            }
        }
    }
    //endregion

    // region override methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_episode)
        // region Get episode from service or Intent
        if (intent.hasExtra("episodeUuid")) {
            episodeUuid = intent.extras?.getString("episodeUuid", "").toString()
        } else {
            // With a full Podcast the views are built straight away, so the later episodeResponse
            // only refreshes the data.
            episode = intent.getSerializableExtra("episode") as Podcast
            episodeUuid = episode!!.uuid
            initViewLaunch = true
            initViews()
        }
        // endregion
        setPresenter(EpisodePresenter(this))
        // Runs in both branches, so an episode passed in the intent is also fetched again by its
        // uuid.
        presenter.getEpisode(episodeUuid)
        //Get the MediaController to send commands and register the callback
        App.applicationContext().service?.let {
            // Only happens when the app's service exists; otherwise mMediaController stays null
            // and every controller call in the play listener is skipped by the safe calls.
            mMediaController = MediaControllerCompat(this, it.mSessionToken)
            mMediaController?.registerCallback(mMediaControllerCallback)
        }
        // Setting the bottomPlayer to the layout
        supportFragmentManager.beginTransaction().replace(R.id.frameBottomPlayer, bottomPlayer)
            .commit()
        // Setting the toolbar with back arrow and title
        setSupportActionBar(htab_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""
        // Checking if it have episode playing
        if(App.applicationContext().podcastPlaying != null) {
            // The frame keeps its layout position when an episode is already playing; otherwise it
            // is slid out of view until playback starts.
            bottomPlayerVisible = true
        } else {
            slideDown(frameBottomPlayer)
        }
        // Shows the episode's title in the toolbar when the app bar collapses
        htab_appbar.addOnOffsetChangedListener(this)
        // Check if it was opened from the player
        val fromPlayer = intent.extras?.getBoolean("fromPlayer", false)
        // Collapsing the app bar
        if (fromPlayer!!)
            // Collapsing the bar fires onOffsetChanged, which then puts the episode title in the
            // toolbar.
            htab_appbar.setExpanded(false)
    }

    override fun onDestroy() {
        // Unregistered before super so no playback callback reaches this activity's views after it
        // is destroyed.
        mMediaController?.unregisterCallback(mMediaControllerCallback)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // When only a uuid was passed, episode stays null until episodeResponse, which calls
        // loadData itself.
        if (episode != null) {
            loadData()
        }
    }
    //endregion

    // region initialization methods
    /*
    ** Fills the views with the episode data
     */
    fun loadData() {
        // Load the episode image
        Glide.with(this)
            .load(episode!!.avatar)
            .into(imgShow)
        // Filling the episode data
        lblTitleShow.text = episode!!.show.title
        lblTitleEpisode.text = episode!!.title

        // Gives the full month name, the day without padding and a four-digit year, in the device
        // locale.
        val df = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
        lblDate.text = df.format(episode!!.creationDateGMT)
        lblTime.text = Util.getDuration(episode!!.duration)

        lblComments.text = episode!!.comments.toString()
        lblLikes.text = episode!!.likes.toString()
        lblDislikes.text = episode!!.dislikes.toString()

        // The like record decides the icon tint; both icons are set explicitly on every branch
        // because loadData runs again on each resume and response.
        val realm = Realm.getDefaultInstance()
        var like = realm.where(LikeEpisode::class.java)
            .equalTo("episodeId", episode!!.uuid)
            .findFirst()
        // Liked tints like and whitens dislike, disliked does the reverse, and a record with
        // neither flag or no record at all leaves both white.
        if (like != null) {
            if (like.like) {
                iconLike.setColorFilter(Color.parseColor("#00FDF8"), android.graphics.PorterDuff.Mode.SRC_IN)
                iconDislike.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN)
            } else if (like.dislike) {
                iconDislike.setColorFilter(Color.parseColor("#00FDF8"), android.graphics.PorterDuff.Mode.SRC_IN)
                iconLike.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN)
            } else {
                iconLike.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN)
                iconDislike.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN)
            }
        } else {
            iconLike.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN)
            iconDislike.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN)
        }
    }

    // Shows or hides the toolbar title depending on how far the app bar is collapsed
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        if (lastOffset == verticalOffset) {
            return
        }
        // Saving the last check
        lastOffset = verticalOffset

        // For example, with a scroll range of 400, an offset of -300 gives 0.75 and shows the
        // title, while -200 gives 0.5 and hides it.
        val maxScroll = appBarLayout!!.totalScrollRange
        val percentage = abs(verticalOffset).toFloat() / maxScroll.toFloat()

        handleToolbarTitleVisibility(percentage)
    }

    private fun handleToolbarTitleVisibility(percentage: Float) {
        // The title appears once the bar is at least 70 percent collapsed.
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {
            // Opened with only a uuid, the bar can collapse before the episode has arrived.
            htab_toolbar.title = episode?.title
            //show episode's title
        } else {
            htab_toolbar.title = ""
            // hide episode's title
        }
    }
    //endregion

    // region callbacks
    private fun playStateChange(state: Int) {
        Log.d("Home", "playStateChange $state")
        bottomPlayer.playStateChange(state)
        // Only STATE_PLAYING shows the pause icon; buffering, paused, stopped and every other
        // state show the play icon.
        if(state == PlaybackStateCompat.STATE_PLAYING) {
            updatePlayButton(true)
        } else {
            updatePlayButton(false)
        }
    }

    private fun updatePlayButton(isPlaying: Boolean) {
        // The lookup may return null, so the icon update is skipped in that case.
        val iconPlay = findViewById<ImageView>(R.id.iconPlay)
        iconPlay?.let {
            it.setImageResource(
                if (isPlaying)
                    R.drawable.ic_pausa_ep
                else R.drawable.ic_play2
            )
        }
    }
    //endregion

    // region Presenter methods
    internal lateinit var presenter: EpisodeContract.Presenter
    override fun setPresenter(presenter: EpisodeContract.Presenter) {
        this.presenter = presenter
    }
    override fun initViews() {
        // Setting the view pager with two tabs
        val viewPagerAdapter = ViewPagerAdapter(supportFragmentManager)
        val commentsFragment = CommentsFragment
            .newInstance(false, null, episode)
        CommentsPresenter(commentsFragment)
        viewPagerAdapter.addFragment(commentsFragment, "Comentarios")
        // initViews is only reached after episode is set, either from the intent or in
        // episodeResponse.
        viewPagerAdapter.addFragment(AboutFragment.newInstance(episode!!.description), "Acerca de")
        viewPager.adapter = viewPagerAdapter
        // Conecting the tabLayout to viewpager
        tabs.setupWithViewPager(viewPager)
        // Sets the icon if the episode is listen later, favorite or downloaded
        val realm = Realm.getDefaultInstance()
        val listenLater = realm.where(ListenLaterEpisode::class.java)
            .equalTo("episodeId", episode!!.uuid)
            .findFirst()
        val favorite = realm.where(FavoriteEpisode::class.java)
            .equalTo("episodeId", episode!!.uuid)
            .findFirst()
        val downloaded = realm.where(DownloadedPodcasts::class.java)
            .equalTo("uuid", episode!!.uuid)
            .findFirst()

        // Icons are only switched to their on drawables here; when there is no record they keep
        // the layout's defaults.
        if (listenLater != null) {
            iconListenLater.setImageDrawable(
                ContextCompat.getDrawable(this@EpisodeActivity, R.drawable.ic_library_playlist_on)
            )
        }
        if (favorite != null) {
            iconFavorite.setImageDrawable(
                ContextCompat.getDrawable(this@EpisodeActivity, R.drawable.ic_library_favorites_on)
            )
        }
        if (downloaded != null) {
            iconDownload.setImageDrawable(
                ContextCompat.getDrawable(this@EpisodeActivity, R.drawable.ic_library_download_on)
            )
        }
        // Initializing the episode's click listeners
        iconPlay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The first click posts a load event with a one-episode list and then, because
                // isPlaying is still false, skips to queue item 0. Later clicks only toggle
                // playback.
                if(!isPlaying) {
                    EventBus.getDefault().post(PublishMediaLoadEvent(arrayListOf(episode!!)))
                }
                val pbState = mMediaController?.playbackState
                val controller = mMediaController?.transportControls
                // Paused or stopped resumes, playing or buffering pauses, any other state is only
                // logged, and with no playback state at all the controller is told to play.
                if (pbState != null && isPlaying) {
                    when (pbState.state) {
                        PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_STOPPED -> {
                            controller?.play()
                        }
                        PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING -> {
                            controller?.pause()
                        }
                        else -> Log.d("BottomPlayer", "onClick with state ${pbState.state}")
                    }
                } else if (isPlaying) {
                    controller?.play()
                }
                if (!isPlaying) {
                    controller?.skipToQueueItem(0)
                }
                isPlaying = true
            }
        })

        iconFavorite.setOnClickListener(FavoriteClickListener(this))

        iconListenLater.setOnClickListener(ListenLaterClickListener(this))

        iconShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ActionBottomDialogFragment.newInstance(episode!!)
                    .show(supportFragmentManager, "ActionBottomDialog")
            }
        })

        iconLike.setOnClickListener(LikeClickListener(this, realm))

        iconDislike.setOnClickListener(DislikeClickListener(this, realm))

        frameProgress.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The record is queried again at click time because a download may have started
                // after initViews ran.
                val download = realm
                    .where(DownloadedPodcasts::class.java)
                    .equalTo("uuid", episode!!.uuid)
                    .findFirst()
                // Cancelling removes the enqueued download, restores the off icon, swaps the
                // progress frame for the download icon, tells the presenter with the "EPISODE"
                // type, and deletes the record last. idDownload and the uuid are read before the
                // deletion, which would invalidate the managed object.
                if (download != null) {
                    removeDownloadEnqueue(download.idDownload, this@EpisodeActivity)
                    iconDownload.setImageDrawable(
                        ContextCompat.getDrawable(
                            this@EpisodeActivity, R.drawable.ic_library_download_off
                        )
                    )
                    iconDownload.visibility = View.VISIBLE
                    frameProgress.visibility = View.INVISIBLE
                    presenter.removeDownloaded(episode!!.uuid, "EPISODE")
                    realm.executeTransaction(DeleteDownloadedTransaction(download))
                }
            }
        })
        iconDownload.setOnClickListener(DownloadClickListener(this))
    }
    // endregion

    override fun displayLoading(visibility: Boolean) {}

    /**
     * Called with the fetched episode; it replaces any Podcast taken from the intent before the
     * views are filled.
     */
    override fun episodeResponse(episode: Podcast) {
        this.episode = episode
        if (!initViewLaunch) {
            initViewLaunch = true
            initViews()
        }
        loadData()
    }

    override fun onChangeComments(sum: Int) {
        // sum is a change, not a total: 10 comments with sum 1 become 11, and with sum -1 they
        // become 9.
        episode!!.let {
            it.comments = it.comments.plus(sum)
            lblComments.text = it.comments.toString()
        }
    }

    override fun displayToast(message: String) {
        // The message is anchored to the root layout clEpisode and stays visible for the long
        // duration.
        Snackbar.make(clEpisode, message, Snackbar.LENGTH_LONG).show()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves like the back button, and returning true marks the
        // navigation as handled.
        onBackPressed()
        return true
    }
}
