/*
 * Realm-stored entry holding one episode id; defaults keep a no-argument constructor.
 */
package com.melretra.models

import io.realm.RealmObject

open class ListenLaterEpisode(
    var episodeId: String = ""
) : RealmObject()
