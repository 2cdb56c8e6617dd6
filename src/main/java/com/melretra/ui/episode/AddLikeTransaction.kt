/*
 * Realm transaction that inserts a LikeEpisode for the activity's current episode, already marked
 * as liked.
 */
package com.melretra.ui.episode

import com.melretra.models.LikeEpisode
import io.realm.Realm

class AddLikeTransaction(private var activity: EpisodeActivity) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val newLike = realm.createObject(LikeEpisode::class.java)
        newLike.episodeId = activity.episode!!.uuid
        newLike.like = true
    }
}
