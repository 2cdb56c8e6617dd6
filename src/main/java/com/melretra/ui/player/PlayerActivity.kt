/*
 * Shows the episode that is playing now. Playback is driven through a MediaControllerCompat bound
 * to the service's session, while positions are read and seeks made directly on the service's
 * Playback object. onCreate takes the episode from App.podcastPlaying before calling initViews.
 * initViews fills the labels, wires every button, and reads favorite, like/dislike and download
 * state from the default Realm instance. Each user action updates the local Realm record, the
 * on-screen counters and icon tints, and tells the presenter. Playback state changes arrive
 * through the controller callback and start or stop a repeating progress refresh on the
 * main-thread handler.
 */
package com.melretra.ui.player

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.material.snackbar.Snackbar
import com.melretra.App
import com.melretra.R
import com.melretra.dialogs.ActionBottomDialogFragment
import com.melretra.models.DownloadedPodcasts
import com.melretra.models.FavoriteEpisode
import com.melretra.models.LikeEpisode
import com.melretra.models.Podcast
import com.melretra.playback.Playback
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.utils.Util
import com.melretra.utils.deletePodcast
import com.melretra.utils.downloadPodcast
import com.melretra.utils.removeDownloadEnqueue
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_player.*
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

class PlayerActivity : AppCompatActivity(), Playback.VisualizerCallback, PlayerContract.View {

    /**
     * Cycles 0 → 1 → 2 → 0 on each btnVisualization tap and is passed to
     * visualizerView.setVisualizationType.
     */
    private var visualizationType: Int = 0
    /**
     * Cycles 1.0 → 1.5 → 2.0 → 0.5 → 1.0 on btnSpeed. It also sets the progress refresh delay in
     * updateProgressBar.
     */
    private var speed: Float = 1.0f
    /**
     * Assigned in onCreate. The Add*Transaction, DownloadInsertTransaction and DownloadThread
     * classes read it through the activity, so it must be set before any of them runs.
     */
    lateinit var episode: Podcast
    /**
     * True while the user drags sbPlayer, so updateProgressBar does not move the thumb under their
     * finger.
     */
    private var isTrackingPlayer: Boolean = false
    private var mMediaController: MediaControllerCompat? = null
    internal lateinit var presenter: PlayerContract.Presenter
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. It schedules updateProgressAction.
     */
    var handler: Handler = Handler()

    /**
     * Forwards non-null playback states to playStateChange. Metadata changes are only logged.
     */
    private val mMediaControllerCallback: MediaControllerCompat.Callback =
        object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                Log.d("Player", "mediaControllerCallback onPlaybackStateChanged: state = ${state?.state}")
                state?.let {
                    playStateChange(state.state)
                }
            }

            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                Log.d("Player", "mediaControllerCallback onMetadataChanged ${metadata?.getLong(
                    MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)}")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // The playback service and its session token must already exist. The !! throws if the
        // service is null.
        mMediaController = MediaControllerCompat(this, App.applicationContext().service!!.mSessionToken)
        mMediaController?.registerCallback(mMediaControllerCallback)

        // Must be assigned before initViews, because every listener set up there reads episode.
        episode = App.applicationContext().podcastPlaying!!
        // Registers this activity to receive raw audio buffers through onHandleBuffer.
        App.applicationContext().service?.mPlaybackManager?.mPlayback?.setVisualizerCallback(this)

        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""

        initViews()
    }

    /**
     * Fills the static labels, syncs the seek bar with the stream position, and attaches
     * listeners. The Realm instance opened below is captured by those listeners, which query it
     * again on each click.
     */
    override fun initViews() {
        Glide.with(this)
            .load(episode.avatar)
            .into(imgEpisode)

        lblAuthor.text = episode.author
        lblTitle.text = episode.title
        lblDescription.text = episode.description
        lblDuration.text = Util.getDuration(episode.duration)
        lblLikes.text = episode.likes.toString()
        lblDislikes.text = episode.dislikes.toString()
        lblComments.text = episode.comments.toString()

        setPresenter(PlayerPresenter(this))

        // When Playback exists, the visualizer view also receives audio data directly from it.
        App.applicationContext().service?.mPlaybackManager?.mPlayback?.let {
            visualizerView.let {visualizerView ->
                it.setAudioDataListener(visualizerView)
            }
        }

        // Positions are in milliseconds, while the seek bar and episode.duration are in seconds.
        // For example, 95,400 ms gives a progress of 95.
        val currentPosition: Long = App.applicationContext().service!!.mPlaybackManager.mPlayback.currentStreamPosition
        lblTimeElapsed.text = Util.getDuration(currentPosition.toInt() / 1000)
        sbPlayer.max = episode.duration
        sbPlayer.progress = currentPosition.toInt() / 1000

        // The repeating refresh starts here only if audio is already playing. Otherwise the
        // controller callback starts it when STATE_PLAYING arrives.
        if(App.applicationContext().service?.mPlaybackManager?.mPlayback?.isPlaying!!) {
            btnPlay.setImageResource(R.drawable.ic_pause_b)
            updateProgressBar()
        }

        btnPlay.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                // Before the session reports any state, a tap starts playback. States other than
                // paused, stopped, playing or buffering are only logged.
                val currentState = mMediaController?.playbackState
                val controls = mMediaController?.transportControls

                currentState?.let {
                    when (currentState.state) {
                        PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_STOPPED -> controls?.play()
                        PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING -> controls?.pause()
                        else -> Log.d("Player", "onClick with state ${currentState.state}")
                    }
                } ?: run {
                    controls?.play()
                }
            }
        })

        btnBackward.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Does nothing until the controller exists.
                mMediaController?.let {
                    App.applicationContext().service!!.mPlaybackManager.mPlayback.currentPosition.run {
                        // Skips back 10 s only when more than 10,000 ms have played. At 8,000 ms
                        // nothing happens; it does not seek to 0.
                        if (this - 10000 > 0) {
                            App.applicationContext().service!!.mPlaybackManager.mPlayback.seekTo(this - 10000)
                            updateProgressBar()
                        }
                    }
                }
            }
        })

        btnForward.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                App.applicationContext().service!!.mPlaybackManager.mPlayback.currentPosition.let {
                    // Skips ahead 30 s only if the target stays before the end. With a 600 s
                    // episode, 575,000 + 30,000 = 605,000 ms is refused.
                    if (it + 30000 < episode.duration * 1000) {
                        App.applicationContext().service!!.mPlaybackManager.mPlayback.seekTo(it + 30000)
                        updateProgressBar()
                    }
                }
            }
        })

        sbPlayer.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Also fires for progress set in code, so the elapsed label follows both drags and
                // the refresh loop.
                lblTimeElapsed.text = Util.getDuration(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isTrackingPlayer = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isTrackingPlayer = false
                // Seeks only when the drag ends. Progress is in seconds, so 120 becomes 120,000
                // ms.
                App.applicationContext().service!!.mPlaybackManager.mPlayback.seekTo((seekBar!!.progress.toLong() * 1000))
            }
        })

        btnSpeed.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Exact float matching works because speed is only ever assigned these four
                // literals.
                when(speed) {
                    1.0f -> {
                        speed = 1.5f
                        btnSpeed.setImageDrawable(getDrawable(R.drawable.ic_speed_15))
                    }
                    1.5f -> {
                        speed = 2.0f
                        btnSpeed.setImageDrawable(getDrawable(R.drawable.ic_speed_20))
                    }
                    2.0f -> {
                        speed = 0.5f
                        btnSpeed.setImageDrawable(getDrawable(R.drawable.ic_speed_05))
                    }
                    0.5f -> {
                        speed = 1.0f
                        btnSpeed.setImageDrawable(getDrawable(R.drawable.ic_speed))
                    }
                }

                // The new speed also shortens or lengthens the refresh delay. For example, 2.0
                // gives 500 ms.
                val params = PlaybackParameters(speed)
                App.applicationContext().service?.mPlaybackManager?.mPlayback?.setPlaybackParameters(params)
            }
        })

        btnVisualization.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                when(visualizationType) {
                    0 -> {
                        visualizationType = 1
                        visualizerView.setVisualizationType(visualizationType)
                        btnVisualization.setImageDrawable(getDrawable(R.drawable.ic_visor1))
                    }
                    1 -> {
                        visualizationType = 2
                        visualizerView.setVisualizationType(visualizationType)
                        btnVisualization.setImageDrawable(getDrawable(R.drawable.ic_visor2))
                    }
                    2 -> {
                        visualizationType = 0
                        visualizerView.setVisualizationType(visualizationType)
                        btnVisualization.setImageDrawable(getDrawable(R.drawable.ic_no_visor))
                    }
                }
            }
        })

        // Opened on the main thread. The listeners below reuse it for their queries and for their
        // synchronous executeTransaction calls.
        val realm = Realm.getDefaultInstance()
        val favoriteEpisode = realm.where(FavoriteEpisode::class.java).equalTo("episodeId", episode.uuid).findFirst()

        if(favoriteEpisode != null) {
            // A cyan tint marks an active state here and on the like, dislike and download icons.
            // White marks an inactive state.
            btnFavorite.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
        } else {
            btnFavorite.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }

        btnShare.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                val episodeBottomDialog = ActionBottomDialogFragment.newInstance(episode)
                episodeBottomDialog.show(
                    supportFragmentManager,
                    "ActionBottomDialog"
                )
            }
        })

        btnFavorite.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Queried again on each click, so the toggle follows the current Realm state
                // rather than the value read at setup.
                val favorite = realm.where(FavoriteEpisode::class.java).equalTo("episodeId", episode.uuid).findFirst()

                if(favorite == null) {
                    realm.executeTransaction(AddFavoriteTransaction(this@PlayerActivity))
                    btnFavorite.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)

                    // Every presenter call in this file passes the type string "EPISODE" next to
                    // the uuid.
                    presenter.addFavorite(episode.uuid, "EPISODE")
                    displayToast(String.format(getString(R.string.add_episode_favorite), episode.title))
                } else {
                    realm.executeTransaction(RemoveFavoriteTransaction(favorite))
                    btnFavorite.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

                    presenter.removeFavorite(episode.uuid, "EPISODE")
                    displayToast(String.format(getString(R.string.remove_episode_favorite), episode.title))
                }
            }
        })

        // A var, because the like and dislike listeners replace it with a fresh query on each
        // click.
        var episodeLike = realm.where(LikeEpisode::class.java).equalTo("episodeId", episode.uuid).findFirst()
        if(episodeLike != null) {
            // A row can hold like, dislike or neither. Like is checked first, so a row with both
            // flags shows as liked.
            if(episodeLike.like) {
                iconLike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                iconDislike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            } else if (episodeLike.dislike) {
                iconDislike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                iconLike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            } else {
                iconLike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                iconDislike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            }
        } else {
            iconLike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            iconDislike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }

        // Handles four cases. With no row, a liked row is created. If liked, the like is cleared.
        // If disliked, it switches to a like. If neither, like is set. Counts change locally by
        // one and the presenter is told of each change. For example, switching from dislike at 10
        // likes and 3 dislikes shows 11 and 2.
        iconLike.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                episodeLike = realm.where(LikeEpisode::class.java).equalTo("episodeId", episode.uuid).findFirst()

                if(episodeLike == null) {
                    presenter.addLike(episode.uuid, "EPISODE")

                    episode.likes = episode.likes + 1
                    lblLikes.text = episode.likes.toString()

                    realm.executeTransaction(AddLikeTransaction(this@PlayerActivity))
                    iconLike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                } else {
                    if(episodeLike!!.like) {
                        presenter.removeLike(episode.uuid, "EPISODE")

                        episode.likes = episode.likes - 1
                        lblLikes.text = episode.likes.toString()

                        realm.executeTransaction(RemoveLikeTransaction(episodeLike!!))
                        iconLike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    } else if(episodeLike!!.dislike) {
                        presenter.removeDislike(episode.uuid, "EPISODE")
                        presenter.addLike(episode.uuid, "EPISODE")

                        episode.likes = episode.likes + 1
                        episode.dislikes = episode.dislikes - 1
                        lblLikes.text = episode.likes.toString()
                        lblDislikes.text = episode.dislikes.toString()

                        realm.executeTransaction(LikeAndClearDislikeTransaction(episodeLike!!))
                        iconDislike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                        iconLike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                    } else {
                        presenter.addLike(episode.uuid, "EPISODE")

                        realm.executeTransaction(LikeTransaction(episodeLike!!))
                        episode.likes = episode.likes + 1
                        lblLikes.text = episode.likes.toString()
                        iconLike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                    }
                }
            }
        })

        // Mirrors the like listener. With no row, a disliked row is created. If liked, it switches
        // to a dislike. If disliked, the dislike is cleared. If neither, dislike is set.
        iconDislike.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                episodeLike = realm.where(LikeEpisode::class.java).equalTo("episodeId", episode.uuid).findFirst()

                if(episodeLike == null) {
                    presenter.addDislike(episode.uuid, "EPISODE")

                    realm.executeTransaction(AddDislikeTransaction(this@PlayerActivity))

                    episode.dislikes = episode.dislikes + 1
                    lblDislikes.text = episode.dislikes.toString()
                    iconDislike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                } else {
                    // Switching from like needs two presenter calls and adjusts both counters. For
                    // example, 7 likes and 1 dislike becomes 6 and 2.
                    if(episodeLike!!.like) {
                        presenter.removeLike(episode.uuid, "EPISODE")
                        presenter.addDislike(episode.uuid, "EPISODE")

                        episode.dislikes = episode.dislikes + 1
                        lblDislikes.text = episode.dislikes.toString()

                        episode.likes = episode.likes - 1
                        lblLikes.text = episode.likes.toString()

                        realm.executeTransaction(DislikeAndClearLikeTransaction(episodeLike!!))

                        iconDislike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                        iconLike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    } else if (episodeLike!!.dislike) {
                        presenter.removeDislike(episode.uuid, "EPISODE")

                        episode.dislikes = episode.dislikes - 1
                        lblDislikes.text = episode.dislikes.toString()

                        realm.executeTransaction(RemoveDisLikeTransaction(episodeLike!!))

                        iconDislike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    } else {
                        presenter.addDislike(episode.uuid, "EPISODE")

                        episode.dislikes = episode.dislikes + 1
                        lblDislikes.text = episode.dislikes.toString()

                        realm.executeTransaction(DislikeTransaction(episodeLike!!))
                        iconDislike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                    }
                }
            }
        })

        iconComments.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(this@PlayerActivity, EpisodeActivity::class.java)
                // Sent as an Intent extra, which requires Podcast to be Serializable or
                // Parcelable.
                intent.putExtra("episode", episode)
                intent.putExtra("fromPlayer", true)
                startActivity(intent)
            }
        })

        // A DownloadedPodcasts row is written as soon as a download starts, so this tint marks
        // downloads that are running as well as finished ones.
        var downloadedPodcasts = realm.where(DownloadedPodcasts::class.java).equalTo("uuid", episode.uuid).findFirst()
        if(downloadedPodcasts != null) {
            btnDownload.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
        }

        // Tapping the progress frame ends a download in progress. It removes the DownloadManager
        // entry, restores the button, tells the presenter, and deletes the Realm row.
        frameProgress.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                downloadedPodcasts = realm.where(DownloadedPodcasts::class.java)
                    .equalTo("uuid", episode.uuid).findFirst()
                if(downloadedPodcasts != null) {
                    removeDownloadEnqueue(downloadedPodcasts!!.idDownload, this@PlayerActivity)
                    btnDownload.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    btnDownload.visibility = View.VISIBLE
                    frameProgress.visibility = View.INVISIBLE
                    presenter.removeDownloaded(episode.uuid, "EPISODE")
                    realm.executeTransaction(DeleteDownloadTransaction(downloadedPodcasts!!))
                }
            }
        })

        btnDownload.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                // With no row a download starts. With an existing row the download entry, the
                // Realm row and the local file are removed.
                downloadedPodcasts = realm.where(DownloadedPodcasts::class.java).equalTo("uuid", episode.uuid).findFirst()
                if(downloadedPodcasts == null) {
                    btnDownload.visibility = View.INVISIBLE
                    frameProgress.visibility = View.VISIBLE

                    // The file is named from the episode uuid plus .mp3. The returned id links the
                    // Realm row, the thread and the handler.
                    val downloadId = downloadPodcast(episode.audioFile, episode.uuid + ".mp3", this@PlayerActivity)
                    Log.d("dlp: ", downloadId.toString())

                    // The row is written before the thread starts, so a second tap finds it and
                    // takes the removal branch.
                    realm.executeTransaction(DownloadInsertTransaction(this@PlayerActivity, downloadId))

                    // Shared between the polling thread and the handler
                    val downloading = Ref.BooleanRef()
                    // Must be true before the thread starts, or its loop exits at once.
                    downloading.element = true

                    // Uses the main looper so the handler can change views.
                    val downloadHandler = DownloadHandler(this@PlayerActivity, downloadId, downloading, Looper.getMainLooper())

                    val downloadThread = Thread(DownloadThread(this@PlayerActivity, downloading, downloadId, downloadHandler))

                    downloadThread.start()

                    btnDownload.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                    presenter.addDownloaded(episode.uuid, "EPISODE")
                } else {
                    removeDownloadEnqueue(downloadedPodcasts!!.idDownload, this@PlayerActivity)
                    realm.executeTransaction(DeleteDownloadTransaction(downloadedPodcasts!!))
                    deletePodcast(episode.uuid, this@PlayerActivity)
                    btnDownload.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    presenter.removeDownloaded(episode.uuid, "EPISODE")
                }
            }
        })
    }

    /**
     * Kept in a field so that removeCallbacks cancels the same instance that postDelayed
     * scheduled.
     */
    private val updateProgressAction: Runnable = object : Runnable {
        override fun run() {
            updateProgressBar()
        }
    }

    /**
     * Driven by the controller callback. Playing starts the refresh loop and every other state
     * except buffering stops it. Buffering hides the play icon while the spinner shows.
     */
    fun playStateChange(state: Int) {
        Log.d("BottomPlayer", "playStateChange $state")
        when (state) {
            PlaybackStateCompat.STATE_BUFFERING -> {
                btnPlay?.setImageDrawable(null)
                pbLoading?.visibility = View.VISIBLE
            }
            PlaybackStateCompat.STATE_PLAYING -> {
                pbLoading?.visibility = View.GONE
                updatePlayButton(true)
                updateProgressBar()
            }
            PlaybackStateCompat.STATE_PAUSED -> {
                handler.removeCallbacks(updateProgressAction)
                pbLoading?.visibility = View.GONE
                updatePlayButton(false)
            }
            PlaybackStateCompat.STATE_STOPPED -> {
                handler.removeCallbacks(updateProgressAction)
                updatePlayButton(false)
                // Stopped also rewinds the seek bar to 0. That change fires onProgressChanged,
                // which resets the elapsed label.
                sbPlayer.progress = 0
            }
            else -> {
                handler.removeCallbacks(updateProgressAction)
                pbLoading?.visibility = View.GONE
                updatePlayButton(false)
            }
        }
    }

    private fun updatePlayButton(isPlaying: Boolean) {
        when(isPlaying) {
            true -> btnPlay?.setImageResource(R.drawable.ic_pause_b)
            false -> btnPlay?.setImageResource(R.drawable.ic_play_b)
        }
    }

    /**
     * Reschedules itself, so one call keeps the bar refreshing until a non-playing state removes
     * the callback. Removing first keeps at most one run pending. At speed 1.5 the delay is 1000 /
     * 1.5, cut to 666 ms.
     */
    private fun updateProgressBar() {
        val currentPosition: Long = App.applicationContext().service!!.mPlaybackManager.mPlayback.currentStreamPosition
        App.applicationContext().service!!.mPlaybackManager.mPlayback.duration

        // Skips the visual update while the user is dragging, but still reschedules.
        if (sbPlayer != null && !isTrackingPlayer) {
            sbPlayer?.progress = currentPosition.toInt() / 1000
            lblTimeElapsed.text = Util.getDuration(currentPosition.toInt() / 1000)
        }

        handler.removeCallbacks(updateProgressAction)
        handler.postDelayed(updateProgressAction, (1000 / speed).toLong())
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
        return true
    }

    /**
     * Removes pending progress runs, so no queued updateProgressAction fires after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        mMediaController?.unregisterCallback(mMediaControllerCallback)
        super.onDestroy()
        handler.removeCallbacks(updateProgressAction)
    }

    /**
     * The buffer's remaining bytes are copied into a new array before posting. The UI thread then
     * draws from its own copy, and the buffer's position is moved to its limit.
     */
    override fun onHandleBuffer(buffer: ByteBuffer?) {
        buffer ?: return
        val buf = ByteArray(buffer.remaining())

        buffer.get(buf)

        runOnUiThread(object : Runnable {
            override fun run() {
                visualizerView.updateVisualizer(buf)
            }
        })
    }

    override fun setPresenter(presenter: PlayerContract.Presenter) {
        this.presenter = presenter
    }

    override fun displayLoading(visibility: Boolean) {

    }

    /**
     * Shows the message as a long Snackbar on clPlayer.
     */
    override fun displayToast(message: String) {
        val snackbar = Snackbar.make(clPlayer, message, Snackbar.LENGTH_LONG)
        snackbar.show()
    }
}
