package com.melretra.ui.episode

import com.melretra.models.LikeEpisode
import io.realm.Realm

/**
 * Turns a dislike into a like by setting both flags together.
 */
class LikeClearDislikeTransaction(private var episodeL: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episodeL.like = true
        episodeL.dislike = false
    }
}
