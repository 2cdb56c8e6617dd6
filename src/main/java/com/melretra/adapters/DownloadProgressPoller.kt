package com.melretra.adapters

import android.app.DownloadManager
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.Log

import kotlin.jvm.internal.Ref

/**
 * Polls one download and posts its size in MB to handler, with dlp as the message's what. Both
 * counts are truncated to whole MB, so anything under 1 MB reads 0.
 */
internal class DownloadProgressPoller(
    private val context: Context,
    private val downloading: Ref.BooleanRef,
    private val dlp: Long,
    private val handler: Handler,
) :
    Runnable {
    override fun run() {
        // Ends on STATUS_SUCCESSFUL or STATUS_FAILED, when the row is gone, or when the holder of
        // the same BooleanRef sets element to false; the current pass still completes.
        while (downloading.element) {
            val q = DownloadManager.Query()
            q.setFilterById(dlp)
            val m = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val cursor = m.query(q)
            // A download cancelled or removed meanwhile has no row left: polling ends.
            if (!cursor.moveToFirst()) {
                cursor.close()
                break
            }
            val bytesDownloaded: Int =
                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) / 1024 / 1024
            val bytesTotal: Int =
                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) / 1024 / 1024
            Log.d("bytesTotal ", bytesTotal.toString())
            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                downloading.element = false
            } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                // A failed download ends polling too; its last message hides the progress.
                downloading.element = false
            }
            val msg: Message = handler.obtainMessage()
            msg.what = dlp.toInt()
            msg.arg1 = bytesDownloaded
            msg.arg2 = bytesTotal
            handler.sendMessage(msg)
            cursor.close()
        }
    }
}
