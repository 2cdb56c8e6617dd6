package com.melretra.utils

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Predictive item animations are off, so replacing the adapter data while items animate does not
 * hit RecyclerView's inconsistency crash.
 */
class LinearLayoutManagerWrapper(context: Context?, orientation: Int, reverseLayout: Boolean) :
        LinearLayoutManager(context, orientation, reverseLayout) {

    override fun supportsPredictiveItemAnimations() = false
}
