package com.melretra.playback

import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.melretra.AppTest
import com.melretra.R
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.home.HomeActivity
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

/** Lets BaseMediaActivity bind MusicService as Android would (Robolectric's default binding hands it nulls). */
fun bindMusicService(): MusicService {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(MusicService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), service.onBind(Intent()))
    return service
}

/**
 * The host's part that Robolectric leaves out: a MusicService for BaseMediaActivity to bind, and
 * what Android's media session service does: controllers' commands reach the session's callback,
 * and the session's metadata reaches the [controllers] a test names.
 */
object PlaybackHost {
    val controllers = ArrayList<MediaControllerCompat>()

    fun start(): MusicService {
        controllers.clear()
        val service = bindMusicService()
        val session = (field(service, "mSession") as MediaSessionCompat).mediaSession as MediaSession
        val callback = field(session, "mCbStub") as ISessionCallback
        val controller = field(session.sessionToken, "mBinder")
        set(session.sessionToken, "mBinder", proxy(ISessionController::class.java, controller) { name, a ->
            val pkg = a?.get(0) as? String
            when (name) {
                "play" -> callback.onPlay(pkg, 0, 0)
                "pause" -> callback.onPause(pkg, 0, 0)
                "skipToQueueItem" -> callback.onSkipToTrack(pkg, 0, 0, a!![1] as Long)
                "seekTo" -> callback.onSeekTo(pkg, 0, 0, a!![1] as Long)
                else -> return@proxy false
            }
            true
        })
        val system = field(session, "mBinder")
        set(session, "mBinder", proxy(ISession::class.java, system) { name, a ->
            if (name == "setMetadata") controllers.forEach {
                shadowOf(it.mediaController as MediaController).executeOnMetadataChanged(a!![0] as MediaMetadata)
            }
            false
        })
        return service
    }

    /** [handle] answers true when it took the call; other calls go on to [target]. */
    private fun <T> proxy(type: Class<T>, target: Any, handle: (String, Array<Any?>?) -> Boolean): Any =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
            if (handle(m.name, a)) null else m.invoke(target, *(a ?: arrayOf()))
        }

    private fun field(o: Any, name: String): Any = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    private fun set(o: Any, name: String, value: Any) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(o, value)
}

/** Like idleUntil, but the clock moves on too, so that ExoPlayer's threads go on. */
fun AppTest.runUntil(done: () -> Boolean) = idleUntil(60000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    done()
}

/** Signs in, starts HomeActivity bound to a new MusicService and taps the first episode of the feed. */
fun AppTest.playFromHome(): ActivityController<HomeActivity> {
    signIn()
    PlaybackHost.start()
    val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
    val home = controller.get()
    val rv = home.findViewById<RecyclerView>(R.id.rvEpisodes)
    idleUntil { home.mMediaController != null && rv.childCount > 0 }
    PlaybackHost.controllers.add(home.mMediaController!!)
    rv.getChildAt(0).performClick()
    return controller
}

/** Signs in, starts HomeActivity bound to a new MusicService, and loads episode [uuid] paused at its start. */
fun AppTest.loadPaused(uuid: String): HomeActivity {
    signIn()
    PlaybackHost.start()
    val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    idleUntil { home.mMediaController != null }
    val controller = home.mMediaController!!
    PlaybackHost.controllers.add(controller)
    EventBus.getDefault().post(PublishMediaLoadEvent(arrayListOf(ServiceGenerator.getInstance().getEpisode(uuid).blockingFirst())))
    controller.transportControls.skipToQueueItem(0)
    controller.transportControls.pause()
    runUntil { controller.playbackState?.state == PlaybackStateCompat.STATE_PAUSED }
    return home
}
