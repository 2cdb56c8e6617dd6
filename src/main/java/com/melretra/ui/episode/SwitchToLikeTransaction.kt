/*
 * Realm transaction that LikeClickListener uses to turn a dislike into a like, setting like and
 * clearing dislike.
 */
package com.melretra.ui.episode

import com.melretra.models.LikeEpisode
import io.realm.Realm

class SwitchToLikeTransaction(private var episodeLike: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episodeLike.like = true
        episodeLike.dislike = false
    }
}
