/*
 * Groups favorite episodes and shows; each list is empty unless supplied.
 */
package com.melretra.models

data class Favorites(
        val episodes:List<Episodes> = ArrayList(),
        val shows:List<Shows> = ArrayList()
)
