/*
 * Realm object that records one favorited episode by id, empty by default.
 */
package com.melretra.models

import io.realm.RealmObject

open class FavoriteEpisode(
        var episodeId: String = ""
) : RealmObject()
