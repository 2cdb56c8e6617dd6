/*
 * Clears dislike on an existing LikeEpisode, keeping the row and its like flag.
 */
package com.melretra.ui.player

import com.melretra.models.LikeEpisode
import io.realm.Realm

class RemoveDisLikeTransaction(private val episode: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episode.dislike = false
    }
}
