/*
 * Realm transaction clearing the dislike flag on an existing LikeEpisode while the record itself
 * stays stored.
 */
package com.melretra.ui.episode

import com.melretra.models.LikeEpisode

import io.realm.Realm

class RemoveDislikeTransaction(private val episodeLike: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episodeLike.dislike = false
    }
}
