/*
 * Wraps one episode UUID, the element type of the Favorites and Dislikes episode lists.
 */
package com.melretra.models

data class Episodes(
        val episodeUuid:String
)
