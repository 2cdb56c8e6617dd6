package com.melretra.dialogs

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import com.melretra.R

/**
 * A spinner that cannot be cancelled by the user; only dismiss() closes it. show() and dismiss()
 * may each be called again while already in that state.
 */
class LoadingDialog(context: Context?) : Dialog(context!!, R.style.DialogStyleWithoutTitle) {

    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }
}
