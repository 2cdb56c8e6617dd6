/*
 * Reserves one pixel below each item and fills that gap with a light grey line.
 */
package com.melretra.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Draws a 1px light grey line under each item but the last. */
class SimpleDividerItemDecoration(context: Context?) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { color = Color.LTGRAY }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The space is reserved below every item, including the last, but no line is drawn there.
        outRect.bottom = 1
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // The loop stops one short of childCount, which skips the last child currently laid out.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            // The line fills exactly the 1 px gap from child.bottom to child.bottom + 1.
            c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), child.bottom + 1f, paint)
        }
    }
}
