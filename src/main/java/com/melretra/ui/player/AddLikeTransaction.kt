/*
 * Creates a new LikeEpisode row for the activity's current episode with like set, inside a Realm
 * write transaction.
 */
package com.melretra.ui.player

import com.melretra.models.LikeEpisode
import io.realm.Realm

class AddLikeTransaction(private val activity: PlayerActivity) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.createObject(LikeEpisode::class.java).run {
            this.episodeId = activity.episode.uuid
            this.like = true
        }
    }
}
