package com.melretra.utils

import android.util.Patterns
import android.view.View

/** Items requested per page from the paged API calls. */
const val PAGE_SIZE = 20

object Util {
    /** Formats [seconds] as "mm:ss", or "h:mm:ss" from one hour up: 95 gives "01:35", 3725 gives "1:02:05". */
    fun getDuration(seconds: Int): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }
}

fun String.isEmailValid() = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/** Replaces the content of [list] with [items], keeping the same list instance. */
fun <T> clearAndAddAll(list: MutableCollection<T>, items: Collection<T>) {
    list.clear()
    list.addAll(items)
}

fun slideUp(view: View) = view.slideUp()

fun slideDown(view: View) = view.slideDown()
