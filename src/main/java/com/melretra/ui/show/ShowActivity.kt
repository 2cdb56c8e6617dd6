/*
 * Shows one show's detail screen. It reads the Show passed in the intent, builds an episodes tab
 * and a comments tab in a ViewPager, and tints the favorite, like, dislike and subscribe controls
 * from local Realm records. The mutable show field is shared state: loadData renders it,
 * responseShow replaces it when the presenter answers getShow, and the click handlers and
 * onChangeComments change its counters in place before updating labels. Each toggle writes its
 * Realm record, calls the matching presenter method and retints its icon. A MediaControllerCompat
 * callback, registered in onCreate and removed in onDestroy, forwards playback state and metadata
 * to the bottom player fragment and slides the player into view on the first state change.
 */
package com.melretra.ui.show

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.melretra.App
import com.melretra.R
import com.melretra.models.FavoriteShow
import com.melretra.models.LikeShow
import com.melretra.models.Show
import com.melretra.models.SubscriptionsShows
import com.melretra.ui.episode.comments.CommentsFragment
import com.melretra.ui.episode.comments.CommentsPresenter
import com.melretra.ui.player.BottomPlayerFragment
import com.melretra.ui.show.episodes.EpisodesListFragment
import com.melretra.ui.show.episodes.EpisodesListPresenter
import com.melretra.utils.slideDown
import com.melretra.utils.slideUp
import com.melretra.utils.ViewPagerAdapter

import io.realm.Realm
import kotlinx.android.synthetic.main.activity_show.*

class ShowActivity : AppCompatActivity(), AppBarLayout.OnOffsetChangedListener, ShowContract.View, onDataChange {
    // Set from the intent extra in onCreate and later replaced by responseShow. It must be
    // assigned before loadData or initViews run, since both read it.
    lateinit var show: Show
    // Fraction of the app bar's scroll range at which the toolbar title appears. With a 500 px
    // range, for example, the title shows from an offset of -350 onward.
    private val PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.7f
    // Created once per activity instance and placed into frameBottomPlayer in onCreate. The
    // controller callback forwards state and metadata to it.
    private var bottomPlayer: BottomPlayerFragment = BottomPlayerFragment.newInstance()
    // Stays null when App has no service during onCreate. In that case no playback callbacks
    // arrive on this screen.
    var mMediaController: MediaControllerCompat? = null
    // Last offset handled by onOffsetChanged, used to drop repeated events. It starts at -1, so a
    // first event with any other offset is processed.
    var lastOffset = -1
    // Guards slideUp so the player frame is revealed at most once per activity instance.
    var bottomPlayerVisible = false
    // Assigned by initViews through setPresenter. Any use before initViews throws
    // UninitializedPropertyAccessException.
    internal lateinit var presenter: ShowContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show)
        // The cast throws if the extra is missing or is not a Show, so callers must put a Show
        // under the key "show".
        show = intent.getSerializableExtra("show") as Show

        val service = App.applicationContext().service
        // The controller needs the service's session token. Without a service, the screen still
        // shows data but gets no playback updates.
        if (service != null) {
            mMediaController = MediaControllerCompat(this, service.mSessionToken)
            mMediaController?.registerCallback(mMediaControllerCallback)
        }

        // Add player fragment to container
        supportFragmentManager.beginTransaction().replace(R.id.frameBottomPlayer, bottomPlayer).commit()

        setSupportActionBar(findViewById(R.id.htab_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setDisplayShowHomeEnabled(true);
        supportActionBar?.setTitle("");

        // With nothing playing, the player frame is slid out of view. Otherwise it is marked
        // visible so that the controller callback does not slide it up again.
        if (App.applicationContext().podcastPlaying == null){
            val frameLayout = findViewById<FrameLayout>(R.id.frameBottomPlayer)

            slideDown(frameLayout)
        }else{
            bottomPlayerVisible = true
        }

        // Tab order follows the order of the addFragment calls: episodes first, then comments.
        var adapter = ViewPagerAdapter(supportFragmentManager)
        var mEpisodesFragment = EpisodesListFragment.newInstance(show.uuid)
        EpisodesListPresenter(mEpisodesFragment)
        adapter.addFragment(mEpisodesFragment, "Episodios")
        var mCommentsFragment = CommentsFragment.newInstance(true, show, null)
        CommentsPresenter(mCommentsFragment)
        adapter.addFragment(mCommentsFragment, "Comentarios")

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.setAdapter(adapter)

        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        // Tabs are built from the pages of the pager's adapter, so the pager must have its adapter
        // before this call.
        tabLayout.setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))

        // Registers this activity so that onOffsetChanged drives the toolbar title while the
        // header collapses.
        findViewById<AppBarLayout>(R.id.htab_appbar).addOnOffsetChangedListener(this)

        // Runs last, after the layout and tabs exist, because it tints views and attaches click
        // listeners to them.
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Re-renders on every return to the foreground, so the labels reflect the show field as it
        // stands at that point.
        loadData()
    }

    // Fills the header from show, then tints like and dislike from the LikeShow record with this
    // showId. If like is set, the like icon is tinted. Otherwise, if dislike is set, the dislike
    // icon is tinted. With neither flag set, or with no record, both icons stay white.
    fun loadData(){
        Glide.with(this).load(show.avatar).into(findViewById<ImageView>(R.id.imgShow))
        lblTitleShow.text = show.title
        lblAuthor.text = show.author
        lblDescription.text = show.description
        lblLikes.text = show.likes.toString()
        lblDislikes.text = show.dislikes.toString()
        lblComments.text = show.comments.toString()

        val realm = Realm.getDefaultInstance()
        val like  = realm.where(LikeShow::class.java).equalTo("showId", show.uuid).findFirst()

        if (like != null){
            // like is checked before dislike, so a record with both flags set shows as liked.
            if (like.like){
                iconLike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                iconDislike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            }else{
                if (like.dislike){
                    iconDislike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                    iconLike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                }else{
                    iconLike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    iconDislike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                }
            }
        }else{
            iconLike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            iconDislike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
    }

    // Called on each app bar scroll step. verticalOffset runs from 0 when the bar is fully
    // expanded to minus totalScrollRange when it is fully collapsed.
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        if (lastOffset == verticalOffset) return
        lastOffset = verticalOffset

        val maxScroll = appBarLayout!!.totalScrollRange.toFloat()
        // For example, an offset of -420 with a range of 600 gives 0.7. That equals the threshold,
        // so the title shows.
        val percentage = Math.abs(verticalOffset).toFloat() / maxScroll

        handleToolbarTitleVisibility(percentage)
    }

    private fun handleToolbarTitleVisibility(percentage: Float) {
        // The comparison is inclusive, so reaching the threshold exactly already shows the title.
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {
            findViewById<Toolbar>(R.id.htab_toolbar).setTitle(show.title)
        } else {
            findViewById<Toolbar>(R.id.htab_toolbar).setTitle("")
        }
    }

    // Passes the raw PlaybackStateCompat state constant on to the bottom player.
    private fun playStateChange(state: Int) {
        Log.d("Home", "playStateChange $state")
        bottomPlayer.playStateChange(state)
    }

    // Forwards playback changes to the bottom player and reveals it once playback starts
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
        // A null state skips forwarding, but it still reveals the player if the player is hidden.
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            Log.d("Home", "mediaControllerCallback onPlaybackStateChanged: state = ${state?.state}")
            if (state != null) {
                playStateChange(state.state)
            }

            if (!bottomPlayerVisible){
                val frameLayout = findViewById<FrameLayout>(R.id.frameBottomPlayer)

                slideUp(frameLayout)

                bottomPlayerVisible = true
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Log.d("Home", "mediaControllerCallback onMetadataChanged ${metadata?.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)}")
            // Null metadata is ignored, so the bottom player keeps the last metadata it received.
            if (metadata != null) {
                bottomPlayer.changeMetadata(metadata)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow acts as Back, returning to whatever screen opened this one.
        onBackPressed()
        return true
    }

    override fun setPresenter(presenter: ShowContract.Presenter) {
        this.presenter = presenter
    }

    // Creates the presenter and asks it for fresh show data, which comes back through
    // responseShow. It then tints the favorite and subscribe controls from Realm and installs four
    // toggle listeners. All four listeners share the single Realm instance obtained here.
    override fun initViews() {
        setPresenter(ShowPresenter(this))

        presenter.getShow(show.uuid)

        val realm = Realm.getDefaultInstance()
        // Favorites are looked up by the showId field, while subscriptions are looked up by the
        // uuid field.
        val favoriteShow  = realm.where(FavoriteShow::class.java).equalTo("showId", show.uuid).findFirst()

        if (favoriteShow != null){
            iconFavorite.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
            lblFavorite.setTextColor(Color.parseColor("#00FDF8"))
        }else{
            iconFavorite.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            lblFavorite.setTextColor(Color.WHITE)
        }

        val subscription = realm.where(SubscriptionsShows::class.java).equalTo("uuid", show.uuid).findFirst()

        if (subscription != null){
            iconSubscribe.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
            lblSubscribe.setTextColor(Color.parseColor("#00FDF8"))
            lblSubscribe.text = "Suscrito"
        }else{
            iconSubscribe.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            lblSubscribe.setTextColor(Color.WHITE)
            lblSubscribe.text = "Suscribirse"
        }

        iconFavorite.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Re-queries on every tap instead of reusing the record read above, so each tap
                // sees the result of the previous one.
                val favoriteShow  = realm.where(FavoriteShow::class.java).equalTo("showId", show.uuid).findFirst()
                if (favoriteShow == null){
                    // Realm only allows object creation and changes inside a write transaction.
                    // The same holds for every executeTransaction below.
                    realm.executeTransaction { realm ->
                        var favoriteShow: FavoriteShow = realm.createObject(FavoriteShow::class.java)
                        favoriteShow.showId = show.uuid
                    }
                    iconFavorite.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)

                    // The local record is written before the presenter call, so the icon state
                    // does not depend on the presenter's outcome.
                    presenter.addFavorite(show.uuid, "SHOW")

                    lblFavorite.setTextColor(Color.parseColor("#00FDF8"))

                    displayToast(String.format(getString(R.string.add_show_favorite), show.title))
                }else{
                    realm.executeTransaction { realm ->
                        favoriteShow.deleteFromRealm()
                    }
                    iconFavorite.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    presenter.removeFavorite(show.uuid, "SHOW")
                    lblFavorite.setTextColor(Color.WHITE)
                    displayToast(String.format(getString(R.string.remove_show_favorite), show.title))
                }
            }
        })

        // Toggles like over one LikeShow record per show, in four cases. With no record, it
        // creates one with like set. If liked, it clears like. If disliked, it swaps to like. With
        // neither flag set, it sets like. Counters in show move by one and are shown at once.
        iconLike.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val likeShow  = realm.where(LikeShow::class.java).equalTo("showId", show.uuid).findFirst()
                if (likeShow == null){
                    presenter.addLike(show.uuid, "SHOW")
                    show.likes += 1
                    lblLikes.text = show.likes.toString()

                    realm.executeTransaction { realm ->
                        var likeShow: LikeShow = realm.createObject(LikeShow::class.java)
                        likeShow.showId = show.uuid
                        likeShow.like = true
                    }
                    iconLike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                }else{
                    if (likeShow.like){
                        // The record is kept with like false instead of being deleted, so later
                        // taps take the existing-record branches.
                        presenter.removeLike(show.uuid, "SHOW")
                        show.likes -= 1
                        lblLikes.text = show.likes.toString()

                        realm.executeTransaction { realm ->
                            likeShow.like = false
                        }
                        iconLike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    }else{
                        if (likeShow.dislike) {
                            // Example: with 10 likes and 3 dislikes, a tap while disliked sends
                            // removeDislike and then addLike, giving 11 likes and 2 dislikes.
                            presenter.removeDislike(show.uuid, "SHOW")
                            presenter.addLike(show.uuid, "SHOW")
                            show.likes += 1
                            show.dislikes -= 1
                            lblLikes.text = show.likes.toString()
                            lblDislikes.text = show.dislikes.toString()

                            realm.executeTransaction { realm ->
                                likeShow.like = true
                                likeShow.dislike = false
                            }
                            iconDislike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                            iconLike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                        }else{
                            // Reached when a record exists with neither flag set, for example
                            // after a like or dislike was cleared.
                            presenter.addLike(show.uuid, "SHOW")
                            realm.executeTransaction { realm ->
                                likeShow.like = true
                            }

                            show.likes += 1
                            lblLikes.text = show.likes.toString()

                            iconLike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                        }

                    }
                }
            }
        })

        // Mirrors the like listener with the roles swapped, over the same LikeShow record.
        iconDislike.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val likeShow  = realm.where(LikeShow::class.java).equalTo("showId", show.uuid).findFirst()
                if (likeShow == null){
                    presenter.addDislike(show.uuid, "SHOW")
                    realm.executeTransaction { realm ->
                        var likeShow: LikeShow = realm.createObject(LikeShow::class.java)
                        likeShow.showId = show.uuid
                        likeShow.dislike = true
                    }
                    show.dislikes += 1
                    lblDislikes.text = show.dislikes.toString()
                    iconDislike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                }else{
                    // Example: with 10 likes and 3 dislikes, a tap while liked sends removeLike
                    // and then addDislike, giving 9 likes and 4 dislikes.
                    if (likeShow.like){
                        presenter.removeLike(show.uuid, "SHOW")
                        presenter.addDislike(show.uuid, "SHOW")
                        show.dislikes += 1
                        lblDislikes.text = show.dislikes.toString()
                        show.likes -= 1
                        lblLikes.text = show.likes.toString()

                        realm.executeTransaction { realm ->
                            likeShow.like = false
                            likeShow.dislike = true
                        }
                        iconDislike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                        iconLike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    }else{
                        if (likeShow.dislike){
                            presenter.removeDislike(show.uuid, "SHOW")
                            show.dislikes -= 1
                            lblDislikes.text = show.dislikes.toString()

                            // Only dislike is cleared, so the record remains and later taps reuse
                            // it.
                            realm.executeTransaction { realm ->
                                likeShow.dislike = false
                            }

                            iconDislike.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                        }else{
                            presenter.addDislike(show.uuid, "SHOW")
                            show.dislikes += 1
                            lblDislikes.text = show.dislikes.toString()

                            realm.executeTransaction { realm ->
                                likeShow.dislike = true
                            }

                            iconDislike.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                        }

                    }
                }
            }
        })

        // A subscription is a SubscriptionsShows row keyed by uuid. It is created on subscribe and
        // deleted on unsubscribe.
        iconSubscribe.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val subscription = realm.where(SubscriptionsShows::class.java).equalTo("uuid", show.uuid).findFirst()
                if (subscription == null){
                    realm.executeTransaction { realm ->
                        var subscription: SubscriptionsShows = realm.createObject(SubscriptionsShows::class.java)
                        subscription.uuid = show.uuid
                    }
                    iconSubscribe.setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
                    presenter.subscribe(show.uuid, "SHOW")
                    lblSubscribe.setTextColor(Color.parseColor("#00FDF8"))
                    lblSubscribe.text = "Suscrito"
                    displayToast(String.format(getString(R.string.subscribe_show), show.title))
                }else{
                    // deleteFromRealm runs inside the transaction. subscription must not be used
                    // after this point.
                    realm.executeTransaction { realm ->
                        subscription.deleteFromRealm()
                    }
                    iconSubscribe.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    presenter.unsubscribe(show.uuid, "SHOW")
                    lblSubscribe.setTextColor(Color.WHITE)
                    lblSubscribe.text = "Suscribirse"
                    displayToast(String.format(getString(R.string.unsubscribe_show), show.title))
                }
            }
        })
    }

    // Replaces show with the presenter's copy and re-renders the header. Counter changes made
    // locally before it arrives are overwritten by the new values. Favorite and subscribe tints
    // are not refreshed here.
    override fun responseShow(show: Show) {
        this.show = show
        loadData()
    }

    // Messages appear as a long Snackbar anchored to clShow, not as a Toast.
    override fun displayToast(message: String) {
        Snackbar.make(findViewById<ConstraintLayout>(R.id.clShow), message, Snackbar.LENGTH_LONG).show()
    }

    override fun displayLoading(visibility: Boolean) {

    }

    // sum is added as given, so negative values lower the count. For example, 5 comments with a
    // sum of -1 shows 4.
    override fun onChangeComments(sum: Int) {
        show.comments += sum
        lblComments.text = show.comments.toString()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops the controller from calling into this activity's views after
        // destruction.
        mMediaController?.unregisterCallback(mMediaControllerCallback)
    }
}
