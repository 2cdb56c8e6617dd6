/*
 * Realm transaction that turns a stored like into a dislike by clearing one flag and setting the
 * other in a single write.
 */
package com.melretra.ui.episode

import com.melretra.models.LikeEpisode

import io.realm.Realm

class LikeToDislikeTransaction(private val episodeLike: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episodeLike.like = false
        episodeLike.dislike = true
    }
}
