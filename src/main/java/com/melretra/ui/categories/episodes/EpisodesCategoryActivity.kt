/*
 * Shows one podcast category as two tabbed episode lists, "recent" and "top of the week", with a
 * bottom player fragment beneath them. Each list is a fragment paired with its own presenter. When
 * the app's player service exists, a media controller on its session token passes playback state
 * and metadata changes to the bottom player. The first state change also slides the player into
 * view. The callback is registered in onCreate and removed in onDestroy.
 */
package com.melretra.ui.categories.episodes

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.melretra.App
import com.melretra.R
import com.melretra.ui.player.BottomPlayerFragment
import com.melretra.utils.ViewPagerAdapter
import com.melretra.utils.slideDown
import com.melretra.utils.slideUp
import kotlinx.android.synthetic.main.activity_episodes_category.*

class EpisodesCategoryActivity: AppCompatActivity() {
    lateinit var categoryId: String
    lateinit var categoryName: String
    var mMediaController: MediaControllerCompat? = null
    // Becomes true once the bottom player frame has been slid up, or at start if a podcast is
    // already playing, so slideUp runs at most once per activity.
    var bottomPlayerVisible = false
    private var bottomPlayer: BottomPlayerFragment = BottomPlayerFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_episodes_category)

        val pagerAdapter = ViewPagerAdapter(supportFragmentManager)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle("")
        supportActionBar?.setDisplayUseLogoEnabled(true)
        supportActionBar?.setLogo(R.drawable.ic_logo3)

        // With nothing playing, the frame starts hidden and waits for the first playback state
        // callback.
        if(App.applicationContext().podcastPlaying!=null) bottomPlayerVisible = true
        else slideDown(findViewById(R.id.frameBottomPlayer))

        // The empty default means a missing key yields "", so the NullPointerException is thrown
        // only when the intent has no extras at all.
        categoryName = intent.extras?.getString("categoryName", "") ?: throw NullPointerException()
        categoryId = intent.extras?.getString("categoryId", "") ?: throw NullPointerException()

        val podcastPlayerService = App.applicationContext().service

        // Without a service no controller exists, so no callbacks arrive and the bottom player
        // never slides up from this screen.
        if (podcastPlayerService != null) {
            mMediaController = MediaControllerCompat(this, podcastPlayerService.mSessionToken)
            mMediaController?.registerCallback(mMediaControllerCallback)
        }

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.frameBottomPlayer, bottomPlayer)
            .commit()

        lblCategory.text = categoryName

        // false selects the recent list and true the top list, matching the tab titles added below
        // in the same order.
        val recentFragment = EpisodeCategoryFragment.newInstance(false, categoryId)
        // The activity keeps no reference to the presenter; only the fragment is handed to it.
        EpisodesCategoryPresenter(recentFragment)

        val topFragment = EpisodeCategoryFragment.newInstance(true, categoryId)
        EpisodesCategoryPresenter(topFragment)

        pagerAdapter.addFragment(recentFragment, "Lo más reciente")
        pagerAdapter.addFragment(topFragment, "Top de la semana")

        viewPager!!.adapter = pagerAdapter
        tabLayout!!.setupWithViewPager(viewPager)
    }

    // As a property initializer this runs during construction, so the callback already exists when
    // onCreate registers it.
    private val mMediaControllerCallback =
        object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                Log.d(
                    "Home",
                    "mediaControllerCallback onPlaybackStateChanged: state = ${state?.state}"
                )

                if (state != null) playStateChange(state.state)

                if(!bottomPlayerVisible) {
                    slideUp(findViewById(R.id.frameBottomPlayer))
                    bottomPlayerVisible = true
                }
            }

            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                Log.d(
                    "Home",
                    "mediaControllerCallback onMetadataChanged ${metadata?.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)}"
                )

                if(metadata!=null) bottomPlayer.changeMetadata(metadata)
            }
        }

    private fun playStateChange(state: Int) {
        Log.d(
            "Home",
            "playStateChange $state"
        )
        bottomPlayer.playStateChange(state)
    }


    override fun onDestroy() {
        super.onDestroy()
        // The null-safe call covers the case where no service existed and nothing was registered.
        mMediaController?.unregisterCallback(mMediaControllerCallback)
    }

    // Up navigation behaves exactly like the back button.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
