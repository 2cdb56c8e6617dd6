/*
 * Sets dislike on an existing LikeEpisode and leaves its like flag unchanged.
 */
package com.melretra.ui.player

import com.melretra.models.LikeEpisode
import io.realm.Realm

class DislikeTransaction(private val episode: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episode.dislike = true
    }
}
