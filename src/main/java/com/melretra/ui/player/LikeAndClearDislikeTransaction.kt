/*
 * Switches an existing LikeEpisode from disliked to liked in one write transaction.
 */
package com.melretra.ui.player

import com.melretra.models.LikeEpisode
import io.realm.Realm

class LikeAndClearDislikeTransaction(private val episode: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episode.like = true
        episode.dislike = false
    }
}
