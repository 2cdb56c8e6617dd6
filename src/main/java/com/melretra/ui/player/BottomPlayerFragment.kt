/*
 * A compact player bar that shows the current podcast's title, author and artwork, toggles play
 * and pause through a MediaControllerCompat built from the app service's session token, and opens
 * PlayerActivity when tapped. setUp runs from onViewCreated and must come first, because it
 * creates the controller that the click handler, changeMetadata and updateProgressBar read.
 * playStateChange and changeMetadata are public and write through requireView, so they throw if
 * called while the fragment has no view. Progress is refreshed by a runnable that reposts itself
 * on the handler every second and is removed on stop, pause or destroy.
 */
package com.melretra.ui.player

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.melretra.App
import com.melretra.R
import kotlinx.android.synthetic.main.fragment_bottom_player.view.*

class BottomPlayerFragment : Fragment() {
    private val TAG: String = "PlayerFragment"

    var handler: Handler = Handler()
    // title, subtitle and image hold the last values from changeMetadata; setUp shows them first,
    // and a playing podcast then overrides them.
    var title: String = ""
    var subtitle: String = ""
    var image: String = ""

    // Stays null until setUp finds a running service; while it is null, the play button and
    // progress updates do nothing.
    internal var mMediaController: MediaControllerCompat? = null

    companion object {
        fun newInstance(): BottomPlayerFragment {
            val args = Bundle()

            val fragment = BottomPlayerFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bottom_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUp(view);
    }

    // updateProgressBar reposts this runnable to form a one-second polling loop, and every
    // non-playing branch of playStateChange removes it from the handler.
    private val updateProgressAction = Runnable {
        updateProgressBar()
    }

    fun setUp(view: View?) {

        if (view != null) {
            // Opens the full player only when a podcast is playing; otherwise the tap is ignored.
            view.setOnClickListener {
                if (App.applicationContext().podcastPlaying != null) {
                    val intent = Intent(activity, PlayerActivity::class.java)

                    activity?.startActivity(intent)
                    activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                }
            }
        }

        App.applicationContext().service?.let {
            mMediaController = MediaControllerCompat(activity, it.mSessionToken)
        }

        requireView().lblSubtitle.text = subtitle
        requireView().lblTitle.text = title
        
        Glide.with(activity!!).load(image).into(requireView().imgPodcast)

        val podcast = App.applicationContext().podcastPlaying

        // A playing podcast overrides the stored title, subtitle and image.
        if (podcast != null) {
            requireView().lblSubtitle.text = podcast.author
            requireView().lblTitle.text = podcast.title

            Glide.with(activity!!).load(podcast.avatar).into(requireView().imgPodcast)
        }

        // If playback is already running when the view is created, this shows the pause icon and
        // starts the progress loop, so the bar matches playback that began before this view
        // existed.
        if (App.applicationContext().service?.mPlaybackManager?.mPlayback?.isPlaying == true) {
            requireView().iconPlay?.setImageResource(R.drawable.ic_pause)

            updateProgressBar()
        }

        // Chooses the action from the controller's current state, not from the icon. Stopped or
        // paused plays, playing or buffering pauses, and any other state is only logged. With no
        // state reported yet, it tries play.
        requireView().iconPlay.setOnClickListener {
            val stateObj = mMediaController?.playbackState
            val controls = mMediaController?.transportControls

            if (stateObj != null) {
                when (stateObj.state) {
                    PlaybackStateCompat.STATE_STOPPED,
                    PlaybackStateCompat.STATE_PAUSED -> {
                        if (controls != null) {
                            controls.play()
                        }
                    }
                    PlaybackStateCompat.STATE_PLAYING,
                    PlaybackStateCompat.STATE_BUFFERING -> {
                        if (controls != null) {
                            controls.pause()
                        }
                    }
                    else -> {
                        Log.d("BottomPlayer", "onClick with state ${stateObj.state}")
                    }
                }
            } else {
                if (controls != null) {
                    controls.play()
                }
            }
        }
    }

    fun playStateChange(state: Int) {
        Log.d("BottomPlayer", "playStateChange $state")

        // Buffering clears the icon and shows the spinner. Stopped also resets progress to 0. Any
        // other state, e.g. STATE_PAUSED, stops the loop and shows the play icon but keeps the
        // current progress.
        when (state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                requireView().pbLoading?.visibility = View.GONE

                updatePlayButton(true)
                updateProgressBar()
            }
            PlaybackStateCompat.STATE_BUFFERING -> {
                requireView().iconPlay?.let {
                    it.setImageDrawable(null)
                }

                requireView().pbLoading?.visibility = View.VISIBLE
            }
            PlaybackStateCompat.STATE_STOPPED -> {
                handler.removeCallbacks(updateProgressAction)

                updatePlayButton(false)
                requireView().progressBar?.setProgress(0)
            }
            else -> {
                handler.removeCallbacks(updateProgressAction)

                requireView().pbLoading?.visibility = View.GONE

                updatePlayButton(false)
            }
        }
    }

    // Removes the pending runnable so the handler stops calling into this fragment after it is
    // destroyed.
    override fun onDestroy() {
        super.onDestroy()

        handler.removeCallbacks(updateProgressAction)
    }

    private fun updatePlayButton(playing: Boolean) {
        requireView().iconPlay?.let {
            if (playing) {
                it.setImageResource(R.drawable.ic_pause)
            } else {
                it.setImageResource(R.drawable.ic_play)
            }
        }
    }

    fun changeMetadata(metadata: MediaMetadataCompat) {

        // Refreshes the button from the controller's state before the new text is applied.
        mMediaController?.playbackState?.let { playBackState ->
            playStateChange(playBackState.state)
        }

        metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE).let {
            title = it

            requireView().lblTitle?.let {
                it.text = title
            }
        }

        metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST).let {
            subtitle = it

            requireView().lblSubtitle?.let {
                it.text = subtitle
            }
        }

        // Artwork is replaced only when the URI key is present; otherwise the previous image
        // stays.
        metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)?.let {
            image = it

            requireView().imgPodcast?.let{
                Glide.with(activity!!).load(image).into(it)
            }
        }
    }

    // Shows progress as a percentage. For example, position 30000 of duration 120000 gives
    // 30000*100/120000 = 25. Multiplying before dividing keeps the integer result from rounding to
    // 0. The method then removes any pending run before reposting, so only one loop is ever
    // scheduled.
    private fun updateProgressBar() {
        if (mMediaController?.playbackState != null) {
            val position: Long = mMediaController?.playbackState?.position!!
            val totalPosition: Long = App.applicationContext().service!!.mPlaybackManager.mPlayback.duration

            requireView().progressBar?.let {
                it.progress = (position * 100 / totalPosition).toInt()
            }

            handler.removeCallbacks(updateProgressAction)
            handler.postDelayed(updateProgressAction, 1000)
        }
    }

    fun loadMediaController() {
    }
}
