package com.melretra.utils

import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import org.greenrobot.eventbus.EventBus

/** Shows the view, sliding it up from one own height below its place. */
fun View.slideUp() = slide(this, 1f, 0f, View.VISIBLE)

/** Slides the view down by its own height and leaves it GONE. */
fun View.slideDown() = slide(this, 0f, 1f, View.GONE)

/** Like slideDown, but leaves the view INVISIBLE, so it keeps its room in the layout. */
fun slideDownInvisible(view: View) = slide(view, 0f, 1f, View.INVISIBLE)

/**
 * The visibility is set first: a parent still draws a hidden child while it has an animation,
 * so the slide-out shows and then the view stays hidden.
 */
private fun slide(view: View, fromY: Float, toY: Float, visibility: Int) {
    view.visibility = visibility
    view.startAnimation(TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY).apply { duration = 300 })
}

/** Registers [subscriber] unless it already is, so a second call does not throw. */
infix fun EventBus.regOnce(subscriber: Any) {
    if (!isRegistered(subscriber)) register(subscriber)
}

/** Unregisters [subscriber] only if it is registered. */
infix fun EventBus.unRegOnce(subscriber: Any) {
    if (isRegistered(subscriber)) unregister(subscriber)
}
