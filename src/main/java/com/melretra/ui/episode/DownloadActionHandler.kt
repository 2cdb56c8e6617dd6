/*
 * Receives the progress messages posted by DownloadActionRunnable on the given looper and shows
 * them on the activity's download progress bar. The downloading flag is shared with the runnable
 * by reference. Once that flag is false, the handler swaps the progress frame back for the
 * download icon.
 */
package com.melretra.ui.episode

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

class DownloadActionHandler(
        private val listener: DownloadClickListener,
        private val dlp: Long,
        private val downloading: Ref.BooleanRef,
        looper: Looper
) : Handler(looper) {
    override fun handleMessage(msg: Message?) {
        // Only messages tagged with this download's id are handled; the id is truncated to Int the
        // same way on the sending side. Other messages fall through to super.
        if(msg!!.what == dlp.toInt()){
            var downloaded = msg.arg1
            Log.d("downloaded ", downloaded.toString())
            var total = msg.arg2
            // A total of 0 MB, whether the size is unknown or under 1 MB, leaves max unchanged;
            // for example, arg1 5 and arg2 20 show 5 of 20.
            if(total > 0){
                listener.activity.findViewById<ProgressBar>(R.id.progressDl).max = total
                listener.activity.findViewById<ProgressBar>(R.id.progressDl).secondaryProgress = total
            }

            listener.activity.findViewById<ProgressBar>(R.id.progressDl).progress = downloaded
            // The runnable clears the flag before sending its last message, so that message
            // restores the idle icon.
            if(!downloading.element){
                listener.activity.findViewById<ImageView>(R.id.iconDownload).visibility = View.VISIBLE
                listener.activity.findViewById<FrameLayout>(R.id.frameProgress).visibility = View.INVISIBLE
            }
        }
        super.handleMessage(msg)
    }
}
