/*
 * Stores the latest bytes and display type, and each setter calls invalidate so onDraw repaints
 * with them. onDraw reads 64 evenly spaced samples across the buffer and draws them either as bars
 * rising from the bottom edge or as a line centred vertically.
 */
package com.melretra.ui.player.visualizer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws the last audio bytes it was given: type 0 draws nothing, 1 draws bars, 2 draws a line.
 */
class VisualizerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var bytes: ByteArray? = null
    private var type = 0
    private val paint = Paint().apply {
        color = Color.parseColor("#00FDF8")
        strokeWidth = 4f
        isAntiAlias = true
    }

    fun setVisualizationType(type: Int) {
        this.type = type
        invalidate()
    }

    fun updateVisualizer(bytes: ByteArray) {
        this.bytes = bytes
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = bytes ?: return
        // The bytes are 16-bit little-endian PCM, so each odd byte is a sample's high byte.
        if (type == 0 || data.size < 2) return
        val count = 64
        // Each of the 64 slots gets an equal share of the width, for example 640 px gives 10 px
        // per slot.
        val step = width / count.toFloat()
        val middle = height / 2f
        var lastY = middle
        for (i in 0 until count) {
            // Each sample is picked from an evenly spaced position. For example, with 1024 bytes
            // (512 samples), i = 1 picks sample 8, which is byte 17. Dividing by 128 scales the
            // signed byte to about -1 to 1.
            val sample = data[(i * (data.size / 2) / count) * 2 + 1] / 128f
            val x = i * step
            if (type == 1) {
                // A bar's top is height × (1 − |sample|), so louder samples give taller bars. Each
                // bar is 0.8 of a slot wide, which leaves a gap between bars.
                canvas.drawRect(x, height * (1 - Math.abs(sample)), x + step * 0.8f, height.toFloat(), paint)
            } else {
                val y = middle + sample * middle
                // The first point only sets lastY; each later point draws a segment from the
                // previous point.
                if (i > 0) canvas.drawLine(x - step, lastY, x, y, paint)
                lastY = y
            }
        }
    }
}
