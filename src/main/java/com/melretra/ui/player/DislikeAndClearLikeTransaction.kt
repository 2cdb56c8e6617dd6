/*
 * Switches an existing LikeEpisode from liked to disliked in one write transaction.
 */
package com.melretra.ui.player

import com.melretra.models.LikeEpisode
import io.realm.Realm

class DislikeAndClearLikeTransaction(private val episode: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episode.like = false
        episode.dislike = true
    }
}
