/*
 * Polling loop for one DownloadManager download, identified by dlp. Each pass queries the
 * download's row, converts its sizes to whole megabytes and posts them to DownloadActionHandler.
 * The shared downloading flag ends the loop and also tells the handler to restore the icon. On
 * success, the episode is handed to encryptPodcast before polling stops.
 */
package com.melretra.ui.episode

import android.app.DownloadManager
import android.content.Context

import com.melretra.utils.encryptPodcast

import kotlin.jvm.internal.Ref

class DownloadActionRunnable(
        private val listener: DownloadClickListener,
        private val downloading: Ref.BooleanRef,
        private val dlp: Long,
        private val handler: DownloadActionHandler
) : Runnable {
    // Polls the download manager and reports progress in MB until the download ends
    override fun run() {
        // The flag is shared with the handler by reference; clearing it both ends this loop and
        // marks the next message as the final one.
        while(downloading.element){
            val query = DownloadManager.Query()
            query.setFilterById(dlp)
            val manager  = listener.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val cursor = manager.query(query)
            if(cursor.moveToFirst()){
                // Integer division truncates to whole MB; for example, 5,767,168 bytes gives 5,
                // while an unknown total of -1 gives 0, which the handler's total > 0 check skips.
                val downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))/1024/1024
                val total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))/1024/1024
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                // Encryption runs on this thread before the flag is cleared, so the final message
                // is sent only after encryptPodcast returns.
                if(status == DownloadManager.STATUS_SUCCESSFUL){
                    encryptPodcast(listener.activity.episode!!.uuid, listener.activity)
                    downloading.element = false
                } else if (status == DownloadManager.STATUS_FAILED) {
                    // A failed download ends polling too; its last message hides the progress.
                    downloading.element = false
                }
                val downloadMsg = handler.obtainMessage()
                downloadMsg.what = dlp.toInt()
                downloadMsg.arg1 = downloaded
                downloadMsg.arg2 = total

                handler.sendMessage(downloadMsg)

            } else{
                // With no row for this id, the loop stops without sending a message, so the
                // handler gets no final update on this path.
                downloading.element = false
            }
            cursor.close()
        }
    }
}
