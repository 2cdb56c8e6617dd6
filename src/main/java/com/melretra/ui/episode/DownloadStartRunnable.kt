/*
 * Polling loop that tracks one DownloadManager download by id and reports it to
 * DownloadStartHandler. Each pass reads the download's row, converts bytes to whole megabytes and
 * posts them with the id as the message tag. The shared downloading flag stops the loop on
 * success, on failure or when the row is gone, and on success the episode is encrypted first.
 */
package com.melretra.ui.episode

import android.app.DownloadManager
import android.content.Context

import com.melretra.utils.encryptPodcast

import kotlin.jvm.internal.Ref

class DownloadStartRunnable(
private val listener: DownloadClickListener,
private val downloading: Ref.BooleanRef,
private val dlp: Long,
private val handler: DownloadStartHandler
) : Runnable {
    // Polls the download manager and reports progress in MB until the download ends
    override fun run() {
        // The loop runs only while the flag, shared with the handler, is true; each branch below
        // that ends the download clears it.
        while(downloading.element){
            val query = DownloadManager.Query()
            query.setFilterById(dlp)
            val manager  = listener.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val cursor = manager.query(query)
            if(cursor.moveToFirst()){
                // Truncating integer division; for example, 1,048,575 bytes reports 0 MB, so
                // progress stays at 0 until a full megabyte arrives.
                val downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))/1024/1024
                val total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))/1024/1024
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                // encryptPodcast runs before the flag is cleared, so the handler's final update
                // follows the encryption.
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
                // A missing row ends polling with no message sent, unlike the success and failure
                // cases.
                downloading.element = false
            }
            cursor.close()
        }
    }
}
