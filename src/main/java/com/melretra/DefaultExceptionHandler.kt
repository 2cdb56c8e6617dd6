package com.melretra

import com.melretra.models.ListenedMinutes

import io.realm.Realm

class DefaultExceptionHandler(
        private val defaultExceptionHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    // Saves the playback position of the current podcast before passing the crash on
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        try {
            App.applicationContext().podcastPlaying?.let { podcast ->
                val realm = Realm.getDefaultInstance()
                val minutes = realm.where(ListenedMinutes::class.java)
                        .equalTo("uuid", podcast.uuid)
                        .findFirst()
                // Only an existing ListenedMinutes row is updated; with no row for this uuid,
                // nothing is saved.
                minutes?.let { minutesModel ->
                    realm.executeTransaction {
                        // Stored in whole seconds, e.g. a position of 125500 ms becomes 125.
                        App.applicationContext().service?.let { minutesModel.pauseSecond = (it.mPlaybackManager.mPlayback.currentPosition / 1000).toInt() }
                    }
                }
            }
        } catch (e: Exception) {
            // Saving the position failed; the crash is passed on all the same.
        }
        defaultExceptionHandler?.uncaughtException(thread, ex)
        System.exit(0)
    }

}
