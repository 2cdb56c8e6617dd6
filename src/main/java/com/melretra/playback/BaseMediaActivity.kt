/*
 * Starts and binds a MusicService when the activity is created, and stores the bound service in
 * the shared App object. Once connected, it passes the service's session token and then the
 * service itself to the subclass hooks. On destroy it saves the current podcast's playback
 * position to its ListenedMinutes record in Realm. It then unbinds, removes the player
 * notification, stops playback and clears the shared podcastPlaying reference.
 */
package com.melretra.playback

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.melretra.App
import com.melretra.models.ListenedMinutes
import io.realm.Realm

abstract class BaseMediaActivity : AppCompatActivity() {
    private var mBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        boundService()
    }

    override fun onStart() {
        super.onStart()

    }

    override fun onStop() {
        super.onStop()

    }

    override fun onDestroy() {
        super.onDestroy()


        val podcast = App.applicationContext().podcastPlaying
        if (podcast != null){
            val realm = Realm.getDefaultInstance()
            val item = realm.where(ListenedMinutes::class.java).equalTo("uuid",podcast.uuid).findFirst()
            if (item != null){
                realm.executeTransaction{
                    // The position is divided by 1000 and truncated, so 93500 becomes 93 in
                    // pauseSecond.
                    item.pauseSecond = (App.applicationContext().service?.mPlaybackManager?.mPlayback?.currentPosition!!/1000).toInt()
                }
            }
        }

        // The position is read above, before playback is stopped below.
        unBoundService()
        App.applicationContext().service?.onDeletePlayerNotification()
        App.applicationContext().service?.mPlaybackManager?.mPlayback?.stop(true)

        // Cleared last, so a later onDestroy finds no podcast and skips the save.
        App.applicationContext().podcastPlaying = null
    }

    private fun unBoundService() {
        // Unbinds only after a connection was made, and only then calls
        // onMusicServiceDisconnected.
        if (mBound) {
            unbindService(mConnection)
            mBound = false
            onMusicServiceDisconnected()
        }
    }

    private fun boundService() {
        val intent = Intent(this@BaseMediaActivity, MusicService::class.java)
        Log.d("MusicService", "MusicServiceIntent")
        // Both started and bound, so the service keeps running after this activity unbinds.
        startService(intent)
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MusicService.LocalBinder
            App.applicationContext().service = binder.getService()
            mBound = true
            Log.d("BaseMediaActivity", "Service connected")

            // Subclasses get the session token before onMusicServiceConnected runs.
            connectToSession(App.applicationContext().service!!.mSessionToken)
            onMusicServiceConnected(App.applicationContext().service!!)

        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Only the flag is reset here; no subclass hook is called.
            mBound = false
        }
    }

    protected abstract fun onMusicServiceConnected(service: MusicService)


    protected abstract fun onMusicServiceDisconnected()

    protected abstract fun connectToSession(token: MediaSessionCompat.Token)
}
