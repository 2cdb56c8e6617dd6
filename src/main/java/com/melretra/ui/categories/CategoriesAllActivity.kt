/*
 * Shows all categories in a two-column grid, opens the episode list for a tapped category, and
 * hosts a bottom player fragment driven by media session callbacks. onCreate builds the loading
 * dialog and presenter, sets up the toolbar, decides whether the player strip starts shown, and
 * links a MediaControllerCompat to the app service's session token. It then asks the presenter for
 * categories, which answers through displayLoading and responseCategories on the main thread.
 * Playback and metadata changes go to the bottom player fragment. onDestroy clears the presenter's
 * view and unregisters the controller callback.
 */
package com.melretra.ui.categories

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.melretra.App
import com.melretra.R
import com.melretra.adapters.CategoriesAllAdapter
import com.melretra.dialogs.LoadingDialog
import com.melretra.models.Category
import com.melretra.ui.categories.episodes.EpisodesCategoryActivity
import com.melretra.ui.player.BottomPlayerFragment
import com.melretra.utils.slideDown
import com.melretra.utils.slideUp
import kotlinx.android.synthetic.main.activity_categories_all.*

class CategoriesAllActivity : AppCompatActivity(), CategoriesContract.View {
    internal lateinit var presenter: CategoriesContract.Presenter
    var categories = arrayListOf<Category>()
    var adapter: CategoriesAllAdapter? = null
    private lateinit var loadingDialog: LoadingDialog
    // Created when the activity is constructed so the controller callback can forward to it;
    // onCreate places it in frameBottomPlayer.
    private var bottomPlayer: BottomPlayerFragment = BottomPlayerFragment.newInstance()
    // Set once the strip is on screen, so the playback callback slides it up only the first time.
    var bottomPlayerVisible = false
    var mMediaController: MediaControllerCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories_all)

        //region =========== CONFIGURATION =============
        loadingDialog = LoadingDialog(this)
        presenter = CategoriesPresenter(this)
        //endregion


        //region =========== TOOLBAR =============
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayUseLogoEnabled(true)
        supportActionBar?.setLogo(R.drawable.ic_logo3)

        //endregion


        //region =========== BOTTOM PLAYER =============

        /* If exist a podcast in memory start the bottom player */
        if (App.applicationContext().podcastPlaying != null) {
            bottomPlayerVisible = true
        } else {
            // No podcast is loaded, so the strip is hidden until playback changes; this local
            // FrameLayout hides the fragment field of the same name.
            val bottomPlayer = findViewById<FrameLayout>(R.id.frameBottomPlayer)
            slideDown(bottomPlayer)
        }

        /* Controller that makes the communication between the player and the activities */
        val service = App.applicationContext().service
        if (service != null) {
            // Without a service no controller is created and no callbacks arrive, so a hidden
            // strip stays hidden.
            mMediaController = MediaControllerCompat(this, service.mSessionToken)
            mMediaController?.registerCallback(mMediaControllerCallback)
        }
        // The fragment is attached whether or not the strip is currently visible.
        supportFragmentManager.beginTransaction().replace(R.id.frameBottomPlayer, bottomPlayer).commit()
        //endregion

        initViews()
    }

    override fun initViews() {
        presenter.getCategories()
    }


    override fun responseCategories(categories: ArrayList<Category>) {
        this.categories = categories
        // The click lambda gets the tapped Category and passes its name and uuid as the
        // "categoryName" and "categoryId" extras.
        adapter = CategoriesAllAdapter(this.categories, this) {
            val intent = Intent(this, EpisodesCategoryActivity::class.java)
            intent.putExtra("categoryName", it.name)
            intent.putExtra("categoryId", it.uuid)
            startActivity(intent)
        }
        val gridLayoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
        rvCategories.layoutManager = gridLayoutManager
        rvCategories.adapter = adapter
    }

    // This screen only asks for all categories, so user categories and save results are not
    // handled here.
    override fun responseUserCategories(categories: ArrayList<Category>) {

    }

    override fun successSave() {
    }

    override fun setPresenter(presenter: CategoriesContract.Presenter) {
        this.presenter = presenter
    }

    override fun onDestroy() {
        // Clearing the presenter's view first means responses that arrive later no longer reach
        // this activity.
        presenter.onDestroy()
        super.onDestroy()
        if (mMediaController != null)
            mMediaController!!.unregisterCallback(mMediaControllerCallback)
    }

    override fun displayToast(message: String) {
        Snackbar.make(clCateogries, message, Snackbar.LENGTH_LONG).show()
    }

    override fun displayLoading(visibility: Boolean) {
        if (visibility)
            this.loadingDialog.show()
        else this.loadingDialog.dismiss()
    }

    private fun playStateChange(state: Int) {
        Log.d("Home", "playStateChange " + state)
        bottomPlayer.playStateChange(state)
    }

    // Kept as a field because the same instance that was registered must be passed to
    // unregisterCallback.
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            Log.d("Home", "mediaControllerCallback onPlaybackStateChanged: state = " + state?.state)

            // A null state skips the forward, but the strip can still slide up below.
            if (state != null) playStateChange(state.state)

            if (!bottomPlayerVisible) {
                val bottomPlayerFrame = findViewById<FrameLayout>(R.id.frameBottomPlayer)
                slideUp(bottomPlayerFrame)
                bottomPlayerVisible = true
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Log.d("Home", "mediaControllerCallback onMetadataChanged " + metadata?.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER))
            if (metadata != null)
                bottomPlayer.changeMetadata(metadata)
        }


    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves the same as the back button.
        onBackPressed()
        return true
    }
}
