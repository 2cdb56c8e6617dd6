/*
 * Notification data whose read flag is the only field changeable after construction.
 */
package com.melretra.models

data class NotificationPia(
    val uuid: String,
    val userUuid: String,
    var readed: Boolean,
    val created: String,
    val episode: Podcast
)
