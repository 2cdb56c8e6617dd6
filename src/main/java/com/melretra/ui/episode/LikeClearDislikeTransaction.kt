/*
 * Realm transaction that marks a LikeEpisode as liked and clears its dislike flag in one write.
 */
package com.melretra.ui.episode

import com.melretra.models.LikeEpisode
import io.realm.Realm

class LikeClearDislikeTransaction(private var episodeLike: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episodeLike.like = true
        episodeLike.dislike = false
    }
}
