/*
 * Holds a list of episodes and a list of shows, both empty by default.
 */
package com.melretra.models

data class Subscriptions(
    val episodes: List<Episodes> = ArrayList(),
    val shows: List<Shows> = ArrayList()
)
