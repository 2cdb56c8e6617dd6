/*
 * Toggles an episode's offline copy when the download control is tapped, using a Realm lookup of
 * DownloadedPodcasts by the episode uuid to pick the direction. With no record it swaps the icon
 * for a progress frame, enqueues the download, records it in a transaction, and passes a shared
 * flag to a handler bound to the main looper and to a new background thread. With a record it
 * dequeues the download, runs the delete transaction and removes the stored file. Each branch ends
 * by switching the icon and telling the presenter with content type "EPISODE".
 */
package com.melretra.ui.episode

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.melretra.R
import com.melretra.models.DownloadedPodcasts
import com.melretra.utils.deletePodcast
import com.melretra.utils.downloadPodcast
import com.melretra.utils.removeDownloadEnqueue
import io.realm.Realm
import kotlin.jvm.internal.Ref

class DownloadClickListener(val activity: EpisodeActivity): View.OnClickListener {

    override fun onClick(v: View?) {

        val realm = Realm.getDefaultInstance()
        // findFirst gives null when no row has this uuid, which selects the add branch. The
        // activity's episode must already be set, or the !! throws.
        val downloaded = realm.where(DownloadedPodcasts::class.java)
                .equalTo("uuid", activity.episode!!.uuid)
                .findFirst()

        if (downloaded == null){
            //add downloaded
            activity.findViewById<ImageView>(R.id.iconDownload).visibility = View.INVISIBLE
            activity.findViewById<FrameLayout>(R.id.frameProgress).visibility = View.VISIBLE
            val dlp = downloadPodcast(activity.episode!!.audioFile,
                    "${activity.episode!!.uuid}.mp3", activity)
            Log.d("dlp: ", dlp.toString())
            // The transaction is built from the value downloadPodcast returned, so the download
            // has to be enqueued before this step.
            realm.executeTransaction(CreateDownloadTransaction(this, dlp))
            // flag shared by the handler and the thread
            val download = Ref.BooleanRef()
            download.element = true
            val mainLooper = android.os.Looper.getMainLooper()
            val downloadHandler = DownloadStartHandler(this, dlp, download, mainLooper)
            val thread = Thread(DownloadStartRunnable(this, download, dlp, downloadHandler))
            thread.start()
            activity.findViewById<ImageView>(R.id.iconDownload)
                    .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_library_download_on))
            activity.presenter.addDownloaded(activity.episode!!.uuid, "EPISODE")
        }else{
            //remove  from downloads
            removeDownloadEnqueue(downloaded.idDownload, activity)
            // idDownload is read from the record in the line above, before the transaction built
            // from that same record runs.
            realm.executeTransaction(DeleteDownloadTransaction(downloaded))
            deletePodcast(activity.episode!!.uuid, activity)
            activity.findViewById<ImageView>(R.id.iconDownload)
                    .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_library_download_off))
            activity.presenter.removeDownloaded(activity.episode!!.uuid, "EPISODE")
        }
    }
}
