/*
 * Realm transaction that sets like to false on an existing LikeEpisode, leaving dislike untouched.
 */
package com.melretra.ui.episode

import com.melretra.models.LikeEpisode
import io.realm.Realm

class ClearLikeTransaction(private var episodeLike: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episodeLike.like = false
    }
}
