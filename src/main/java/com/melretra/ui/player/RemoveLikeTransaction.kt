/*
 * Clears like on an existing LikeEpisode, keeping the row and its dislike flag.
 */
package com.melretra.ui.player

import com.melretra.models.LikeEpisode
import io.realm.Realm

class RemoveLikeTransaction(private val episode: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episode.like = false
    }
}
