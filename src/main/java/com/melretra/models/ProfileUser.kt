/*
 * Groups a user's favorites, listen-later, likes, dislikes and subscriptions, each of which may be
 * null.
 */
package com.melretra.models

data class ProfileUser(
    val favorites: Favorites?,
    val listenLater: ListenLater?,
    val likes: Likes?,
    val dislikes: Dislikes?,
    val subscriptions: Subscriptions?
    )
