package com.melretra.ui.episode

import com.melretra.models.LikeEpisode
import io.realm.Realm

/**
 * Keeps the row with like false so a later click finds it instead of creating another.
 */
class ClearLikeTransaction(private var episodeL: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episodeL.like = false
    }
}
