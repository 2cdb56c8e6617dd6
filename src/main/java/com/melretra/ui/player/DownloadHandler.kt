/*
 * Turns progress messages from DownloadThread into updates of the download progress bar, running
 * on the looper it is given. PlayerActivity passes the main looper, so the views can be touched
 * here. Messages are matched by the download id truncated to Int, and all others go straight to
 * the base Handler. The downloading flag is shared with the thread, and once it is cleared the
 * frame is swapped back for the download button.
 */
package com.melretra.ui.player

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.melretra.R
import kotlin.jvm.internal.Ref

class DownloadHandler(
    private val activity: PlayerActivity,
    private val downloadId: Long,
    private val downloading: Ref.BooleanRef,
    looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        if(msg.what == downloadId.toInt()) {

            val bytesDownloaded = msg.arg1
            Log.d("downloaded ", bytesDownloaded.toString())

            val bytesTotal = msg.arg2
            // A total of 0 or less leaves the earlier max in place. An unknown size or anything
            // under 1 MB arrives as 0 after the thread's integer division.
            if(bytesTotal > 0){
                activity.findViewById<ProgressBar>(R.id.progressDl).max = bytesTotal
                activity.findViewById<ProgressBar>(R.id.progressDl).secondaryProgress = bytesTotal
            }

            activity.findViewById<ProgressBar>(R.id.progressDl).progress = bytesDownloaded

            // The thread clears the flag before sending its last message on success or failure. So
            // that last message, and any older message still queued, restores the button.
            if(!downloading.element) {
                activity.findViewById<ImageView>(R.id.btnDownload).visibility = View.VISIBLE
                activity.findViewById<FrameLayout>(R.id.frameProgress).visibility = View.INVISIBLE
            }
        }

        super.handleMessage(msg)
    }
}
