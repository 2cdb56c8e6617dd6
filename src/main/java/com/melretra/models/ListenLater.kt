/*
 * Groups listen-later episodes and shows into two lists, each empty by default.
 */
package com.melretra.models

data class ListenLater(
    val episodes: List<Episodes> = ArrayList(),
    val shows: List<Shows> = ArrayList()
)
