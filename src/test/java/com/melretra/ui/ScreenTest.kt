package com.melretra.ui

import android.media.session.MediaController
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melretra.App
import com.melretra.AppTest
import com.melretra.R
import com.melretra.models.Podcast
import com.melretra.playback.MusicService
import com.melretra.playback.PublishMediaLoadEvent
import com.melretra.ui.home.startHome
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration

/** Records the transport calls the screens make on their media controller. */
@Implements(MediaController.TransportControls::class)
class RecordingTransportControls {
    companion object { val calls = mutableListOf<String>() }
    @Implementation fun play() { calls += "play" }
    @Implementation fun pause() { calls += "pause" }
    @Implementation fun skipToQueueItem(id: Long) { calls += "skip $id" }
}

/** Helpers for the show, episode, comment and category screens: list rows, messages and the play calls they make. */
@Config(shadows = [RecordingTransportControls::class])
abstract class ScreenTest : AppTest() {

    /** Queues posted with PublishMediaLoadEvent and the transport calls made. */
    val queues = mutableListOf<List<Podcast>>()
    val calls = RecordingTransportControls.calls
    private val service = Robolectric.buildService(MusicService::class.java)

    /** The playback service, bound as BaseMediaActivity binds it when the app starts. */
    @Before
    fun startService() {
        calls.clear()
        App.applicationContext().service = service.create().get()
    }

    @Subscribe
    fun onLoad(event: PublishMediaLoadEvent) { queues += event.mediaList }

    fun recordPlays() = EventBus.getDefault().register(this)

    @After
    fun stopRecording() {
        EventBus.getDefault().unregister(this)
        service.destroy()
    }

    /** The row view at [i], scrolled into place. */
    fun RecyclerView.row(i: Int): View {
        scrollToPosition(i)
        // A frame passes on each try, so that a list changed since its last layout is laid out again.
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (findViewHolderForAdapterPosition(i) == null) {
                // The host lays the list out again, as a frame would after a change: a list of fixed
                // size leaves its updates to the next frame, which Robolectric sometimes never runs.
                requestLayout()
                measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
                layout(left, top, right, bottom)
            }
            findViewHolderForAdapterPosition(i) != null
        }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun RecyclerView.count() = adapter?.itemCount ?: 0

    /** Opens [screen] over HomeActivity, leaves it, and stops playback: the home mini player, still open, shows the stop. */
    fun stopAfterLeaving(screen: () -> ActivityController<*>) {
        val home = startHome()
        screen().pause().stop().destroy()
        val bar = home.supportFragmentManager.findFragmentById(R.id.frameBottomPlayer)!!.requireView().findViewById<ProgressBar>(R.id.progressBar)
        bar.progress = 40
        App.applicationContext().service!!.mPlaybackManager.mPlayback.stop(true)
        idleUntil { bar.progress == 0 }
    }

    /** The text of the latest Snackbar shown in [root]'s window, if any. */
    fun snackbar(root: View): String? {
        idleUntil { true }
        fun all(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(root.rootView).lastOrNull { it.id == com.google.android.material.R.id.snackbar_text }?.let { (it as TextView).text.toString() }
    }
}
