/*
 * Realm transaction marking an existing LikeEpisode as disliked; its like flag is left untouched.
 */
package com.melretra.ui.episode

import com.melretra.models.LikeEpisode

import io.realm.Realm

class AddDislikeTransaction(private val episodeLike: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episodeLike.dislike = true
    }
}
