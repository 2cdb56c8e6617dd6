/*
 * Realm transaction that sets like to false on an existing LikeEpisode without touching dislike.
 */
package com.melretra.ui.episode

import com.melretra.models.LikeEpisode
import io.realm.Realm

class RemoveLikeTransaction(private var episodeLike: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episodeLike.like = false
    }
}
