/*
 * Realm record of an episode's like and dislike flags, both false by default.
 */
package com.melretra.models

import io.realm.RealmObject

open class LikeEpisode(
        var episodeId: String = "",
        var like: Boolean = false,
        var dislike: Boolean = false
) : RealmObject()
