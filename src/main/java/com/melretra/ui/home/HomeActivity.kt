/*
 * Hosts the main screen: a four-page ViewPager kept in step with a bottom navigation bar, a mini
 * player fragment driven by a MediaControllerCompat, and a notifications badge in the action bar.
 * On creation it checks the server's app version, fetches the Firebase instance token to send it
 * to the backend and to open an episode from launch extras, and registers a receiver that passes
 * finished downloads to encryptPodcast. Playback flows through connectToSession, which builds the
 * controller, attaches the callback and installs the player fragment, and then
 * onMusicServiceConnected pushes any existing metadata and state into it. bottomPlayerVisible
 * records whether the player frame has been slid up, so the slide-up happens once.
 */
package com.melretra.ui.home

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.melretra.App
import com.melretra.R
import com.melretra.adapters.HomePagerAdapter
import com.melretra.models.DownloadedPodcasts
import com.melretra.models.Podcast
import com.melretra.models.User
import com.melretra.playback.BaseMediaActivity
import com.melretra.playback.MusicService
import com.melretra.playback.PublishMediaLoadEvent
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.categories.CategoriesActivity
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.notifications.NotificationsActivity
import com.melretra.ui.player.BottomPlayerFragment
import com.melretra.ui.profile.statistics.StaticsActivity
import com.melretra.models.VersionApp
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_NEW_USER
import com.melretra.utils.PREFS_USER
import com.melretra.utils.encryptPodcast
import com.melretra.utils.slideDown
import com.melretra.utils.slideUp

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

import kotlinx.android.synthetic.main.activity_home.*

import org.greenrobot.eventbus.EventBus

/**
 * Overrides connectToSession and the music service connection hooks from BaseMediaActivity to feed
 * the bottom player.
 */
class HomeActivity : BaseMediaActivity() {

    /**
     * Loaded from preferences in onCreate with a non-null assertion, so a missing stored user
     * throws during creation.
     */
    lateinit var user: User
    /**
     * Kept so onCreateOptionsMenu can show a count that updateBadge set before the menu existed.
     */
    private var notificationsCount: Int = 0
    /**
     * Null until the options menu is inflated; until then updateBadge only stores the count.
     */
    private var txtNotificationsBadge: TextView? = null
    lateinit var menuItem: MenuItem

    /**
     * Null until connectToSession succeeds; onMusicServiceConnected does nothing while it is null.
     */
    var mMediaController: MediaControllerCompat? = null
    /**
     * True once the player frame is on screen: onCreate sets it when something is already playing,
     * and the controller callback sets it after sliding the frame up.
     */
    var bottomPlayerVisible = false

    /**
     * Created once in onCreate and reused each time connectToSession puts it into
     * frameBottomPlayer.
     */
    private lateinit var bottomPlayer: BottomPlayerFragment

    val adminFragments = SparseArray<Fragment>()

    private var currentFragment: Fragment? = null

    /**
     * The list posted as a PublishMediaLoadEvent after each session connection.
     */
    val mMediaListOriginal = ArrayList<Podcast>()

    /**
     * The controller callback is removed before super, and the download receiver registered in
     * onCreate is removed here, so both registrations are paired with this lifecycle.
     */
    override fun onDestroy() {
        mMediaController?.unregisterCallback(mMediaControllerCallback)
        super.onDestroy()
        unregisterReceiver(onDownloadComplete)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_home)

        vpContainer.adapter = HomePagerAdapter(supportFragmentManager)

        bottomPlayer = BottomPlayerFragment.newInstance()

        // Runs asynchronously; any forced-update dialog appears later on the main thread.
        validVersion()

        //Token
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.w("Token fail", "getInstanceId failed", task.exception)
                        return@OnCompleteListener
                    }

                    //Push to Episode
                    // Any launch extras are treated as a push payload, and a payload must carry
                    // "episodeUuid". The episode is opened only after the token task succeeds, so
                    // a failed token fetch also skips this navigation.
                    val bundle = intent.extras
                    if (bundle != null) {
                        val episodeUuid = bundle.getString("episodeUuid")!!
                        val i = Intent(this, EpisodeActivity::class.java)
                        i.putExtra("episodeUuid", episodeUuid)
                        startActivity(i)
                    }

                    // Get new Instance ID token
                    val token = task.result?.token

                    // Both subscribers are empty, so the outcome of the token registration,
                    // success or error, is ignored.
                    ServiceGenerator.getInstance().setDeviceToken(
                            token!!).subscribeOn(
                            Schedulers.io()).observeOn(
                            AndroidSchedulers.mainThread()).subscribe(Action {
                                //Nothing
                            }, Consumer<Throwable> {
                                //Nothing
                            })
                })

        // Receives every DownloadManager completion; onDownloadComplete keeps only ids that match
        // a stored download.
        registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        user = ModelPreferences(this).getObject(PREFS_USER, User::class.java)!!

        bottomNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // The flag is not cleared here, so CategoriesActivity opens on every creation while it
        // stays true.
        if(ModelPreferences(this).getValueBoolean(PREFS_NEW_USER)){
            val i = Intent(this, CategoriesActivity::class.java)
            startActivity(i)
        }

        //Configuring actionbar action
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayUseLogoEnabled(true)
        supportActionBar?.title=""
        supportActionBar?.setLogo(R.drawable.ic_logo3)

        //Ocultando/mostrando player
        if(App.applicationContext().podcastPlaying != null){
            bottomPlayerVisible = true
        }else{
            frameBottomPlayer.slideDown()
        }

        //Selecting current bottom menu item
        vpContainer.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
            // Mirrors mOnNavigationItemSelectedListener in reverse: page 0 to home, 1 to library,
            // 2 to search, 3 to profile; any other index leaves the selection unchanged.
            override fun onPageSelected(position: Int) {
                when(position){
                    0->{
                        bottomNavigation.menu.findItem(R.id.home).isChecked = true
                    }
                    1->{
                        bottomNavigation.menu.findItem(R.id.library).isChecked = true
                    }
                    2->{
                        bottomNavigation.menu.findItem(R.id.search).isChecked = true
                    }
                    3->{
                        bottomNavigation.menu.findItem(R.id.profile).isChecked = true
                    }
                }

            }
            override fun onPageScrollStateChanged(state: Int) {
            }
        })

    }

    /**
     * Matches the broadcast's download id against DownloadedPodcasts.idDownload; a missing extra
     * gives -1, and downloads with no matching row are ignored.
     */
    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            //Fetching the download id received with the broadcast
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val realm = Realm.getDefaultInstance()

            val downloadedPodcast = realm.where(DownloadedPodcasts::class.java)
                    .equalTo("idDownload", id)
                    .findFirst()

            if(downloadedPodcast != null){
                encryptPodcast(downloadedPodcast.uuid,applicationContext)
            }
        }
    }

    private fun extractMediaSourceFromUri(uri: Uri): MediaSource  {
        return ProgressiveMediaSource.Factory(DefaultDataSourceFactory(this, "PIA")).createMediaSource(uri)
    }


    /**
     * The controller and callback are set up before the fragment is installed and the media list
     * is posted; if any step throws, the exception is printed and the later steps are skipped.
     */
    override fun connectToSession(token: MediaSessionCompat.Token) {
        try {
            Log.d("musictoken", token.token.toString())
            mMediaController = MediaControllerCompat(this, token)
            mMediaController?.registerCallback(mMediaControllerCallback)

            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.frameBottomPlayer, bottomPlayer).commit()

            EventBus.getDefault().post(PublishMediaLoadEvent(mMediaListOriginal))
        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Restores the current track into the player: state is forwarded only when metadata exists, so
     * a controller without metadata leaves the player untouched.
     */
    override fun onMusicServiceConnected(service: MusicService) {
        if (mMediaController != null) {
            val metadata = mMediaController?.metadata
            if (metadata != null) {
                bottomPlayer.changeMetadata(metadata)
                val state = mMediaController?.playbackState
                if (state != null) {
                    playStateChange(state.state)
                }
            }
        }
    }

    override fun onMusicServiceDisconnected() {
    }

    /**
     * Single entry point for state updates from both onMusicServiceConnected and the controller
     * callback.
     */
    private fun playStateChange(playState: Int) {
        Log.d("Home", "playStateChange " + playState)
        bottomPlayer.playStateChange(playState)
    }

    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
        // Any state change, even a null one, reveals the player the first time, while the state is
        // forwarded only when non-null.
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            Log.d("Home", "mediaControllerCallback onPlaybackStateChanged: state = " + state?.state)
            if (state != null) {
                playStateChange(state.state)
            }
            if(!bottomPlayerVisible){
                val frame = findViewById<FrameLayout>(R.id.frameBottomPlayer)
                frame.slideUp()
                bottomPlayerVisible = true
            }
        }

        // Null metadata is logged and ignored, so the player keeps showing the previous track.
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Log.d("Home",
                    "mediaControllerCallback onMetadataChanged "
                            + metadata?.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER))

            if(metadata != null){
                bottomPlayer.changeMetadata(metadata)
            }
        }
    }

    /**
     * The badge starts from the stored count; clicks on the custom action view are routed to
     * onOptionsItemSelected by hand, since an action view does not trigger menu selection on its
     * own.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_notification, menu)
        val item = menu?.findItem(R.id.action_notifications)

        val mView = item?.actionView
        txtNotificationsBadge = mView?.findViewById(R.id.notification_badge)
        txtNotificationsBadge?.text = notificationsCount.toString()

        mView?.setOnClickListener {
            item?.let { onOptionsItemSelected(it) }
        }
        return true
    }

    /**
     * Stores the count as well as showing it, so a later menu inflation displays the same value.
     */
    fun updateBadge(count:Int){
        notificationsCount = count
        txtNotificationsBadge?.text = count.toString()
    }

    /**
     * Notifications and statistics open their own screens; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_notifications -> {
                val i = Intent(this, NotificationsActivity::class.java)
                startActivity(i)
                return true
            }
            R.id.action_statistics -> {
                val i = Intent(this, StaticsActivity::class.java)
                startActivity(i)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true for every item, including unknown ids, so any tapped item is shown as selected
     * even when the page does not change.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.home -> {
                    vpContainer.currentItem = 0
                    return true
                }
                R.id.library -> {
                    vpContainer.currentItem = 1
                    return true
                }
                R.id.search -> {
                    vpContainer.currentItem = 2
                    return true
                }
                R.id.profile->{
                    vpContainer.currentItem = 3
                    return true
                }
            }
            return true
        }


    }

    /**
     * Asks the server for the "ANDROID" version; an empty version string skips the check, and
     * request errors are ignored.
     */
    fun validVersion(){
        ServiceGenerator.getInstance().getVersionApp("ANDROID").subscribeOn(
                Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribe(Consumer<VersionApp> { version ->
                    Log.d("versionapp", version.version)
                    if(version.version != ""){
                        //Validating version
                        val vserverArray = version.version.split(".")
                        // The running version compared against, split the same way as the
                        // server's.
                        val vused = "1.0.3".split(".")

                        // The parts are compared in order and the first one that differs
                        // decides. For example, server "1.1.0" against "1.0.3" is newer, "0.9.0"
                        // is not.
                        val part = (0..2).firstOrNull { vserverArray[it].toInt() != vused[it].toInt() }
                        // A null part means all three parts are equal, so neither an equal nor an
                        // older server version prompts anything.
                        if(part != null && vserverArray[part].toInt() > vused[part].toInt()){
                            // Only forced updates show a dialog; a newer optional version shows
                            // nothing.
                            if(version.forceUpdate){
                                // The dialog cannot be cancelled, so its only button, which opens
                                // the store listing, is the way to act on it.
                                AlertDialog.Builder(this)
                                        .setCancelable(false)
                                        .setTitle("PIA Podcast")
                                        .setMessage("Hay una nueva versión de PIA Podcast. Para poder continuar usando la aplicación es necesario actualizarla")
                                        .setPositiveButton(
                                                "Actualizar",
                                                DialogInterface.OnClickListener { dialog, id ->
                                                    openAppInPlayStore()
                                                }
                                        )
                                        .create().show()
                            }
                        }
                    }
        }, Consumer<Throwable> {
        })
    }

    /**
     * Tries the market scheme first and falls back to the web store address when no app can handle
     * that intent.
     */
    fun openAppInPlayStore() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.melretra")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.melretra")))
        }
    }

    /**
     * Sends the task to the background instead of finishing, so this activity and its player stay
     * alive.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
}
