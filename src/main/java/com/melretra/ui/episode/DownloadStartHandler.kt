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

/**
 * Receives DownloadStartRunnable's progress messages on the given looper and draws them on the
 * activity's progress bar. When the shared downloading flag has turned false, it hides the
 * progress frame and shows the download icon again.
 */
class DownloadStartHandler(
private val listener: DownloadClickListener,
private val dlp: Long,
private val downloading: Ref.BooleanRef,
looper: Looper
) : Handler(looper) {
    override fun handleMessage(msg: Message?) {
        // Messages whose what is not this download's id truncated to Int are ignored here and
        // passed on to super.
        if(msg!!.what == dlp.toInt()){
            var downloaded = msg.arg1
            Log.d("downloaded ", downloaded.toString())
            var total = msg.arg2
            // The max is set only for a positive total, so a size under 1 MB or an unknown size
            // keeps the bar's previous max.
            if(total > 0){
                listener.activity.findViewById<ProgressBar>(R.id.progressDl).max = total
                listener.activity.findViewById<ProgressBar>(R.id.progressDl).secondaryProgress = total
            }

            listener.activity.findViewById<ProgressBar>(R.id.progressDl).progress = downloaded
            // The flag is cleared before the runnable's last send, so that message is the one that
            // restores the idle view.
            if(!downloading.element){
                listener.activity.findViewById<ImageView>(R.id.iconDownload).visibility = View.VISIBLE
                listener.activity.findViewById<FrameLayout>(R.id.frameProgress).visibility = View.INVISIBLE
            }
        }
        super.handleMessage(msg)
    }
}
