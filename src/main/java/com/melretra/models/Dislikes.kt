/*
 * Groups disliked episodes and shows; each list is empty unless supplied.
 */
package com.melretra.models

data class Dislikes(
        val episodes:List<Episodes> = ArrayList(),
        val shows:List<Shows> = ArrayList()
)
