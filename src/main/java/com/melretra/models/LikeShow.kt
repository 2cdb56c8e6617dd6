/*
 * Realm-stored like and dislike flags for one show id, defaulting false.
 */
package com.melretra.models

import io.realm.RealmObject

open class LikeShow(
    var showId: String = "",
    var like: Boolean = false,
    var dislike: Boolean = false
) : RealmObject()
