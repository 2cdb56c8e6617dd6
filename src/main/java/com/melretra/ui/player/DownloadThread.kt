/*
 * Runs on a background thread started by PlayerActivity. It queries DownloadManager for one
 * download id in a loop with no pause between queries, and posts each reading to DownloadHandler
 * as a message whose what is the id truncated to Int. The loop and the handler share the
 * downloading flag. This thread clears the flag on success, on failure, or when the row is not
 * found, and the handler reads it to restore the download button. On success the episode is passed
 * to encryptPodcast before polling stops.
 */
package com.melretra.ui.player

import android.app.DownloadManager
import android.content.Context
import android.util.Log
import com.melretra.utils.encryptPodcast
import kotlin.jvm.internal.Ref

/**
 * Polls DownloadManager for one download until it succeeds, fails or its row disappears, and reports
 * progress to the handler.
 */
class DownloadThread(
    private val activity: PlayerActivity,
    private val downloading: Ref.BooleanRef,
    private val downloadId: Long,
    private val handler: DownloadHandler
) : Runnable {

    override fun run() {
        while (downloading.element) {
            val q: DownloadManager.Query = DownloadManager.Query()
            q.setFilterById(downloadId)
            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val myDownload = downloadManager.query(q)
            val bytesDownloaded: Int
            val bytesTotal: Int
            if(myDownload.moveToFirst()) {
                // Sizes are sent in whole megabytes, rounded down, so they fit the Int message
                // args and the progress bar. For example, 5,767,168 bytes becomes 5.
                bytesDownloaded = (myDownload.getInt(myDownload.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) / 1024 / 1024)

                bytesTotal = (myDownload.getInt(myDownload.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) / 1024 / 1024)
                Log.d("bytesTotal ", bytesTotal.toString())

                // The flag is cleared before the message below is sent, so the handler sees the
                // final state together with the final numbers.
                if (myDownload.getInt(myDownload.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    encryptPodcast(activity.episode.uuid, activity)
                    downloading.element = false
                } else if (myDownload.getInt(myDownload.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                    // A failed download ends polling too; its last message hides the progress.
                    downloading.element = false
                }

                val downloadMessage = handler.obtainMessage()
                downloadMessage.what = downloadId.toInt()
                downloadMessage.arg1 = bytesDownloaded
                downloadMessage.arg2 = bytesTotal
                handler.sendMessage(downloadMessage)
            } else {
                // A missing row stops polling without sending a message, so this path gives the
                // handler no final update.
                downloading.element = false
            }
            // The cursor is closed on every pass, because each pass opens a new query.
            myDownload.close()
        }
    }
}
