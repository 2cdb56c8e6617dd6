/*
 * Realm transaction that sets like to true on an existing LikeEpisode without touching dislike.
 */
package com.melretra.ui.episode

import com.melretra.models.LikeEpisode
import io.realm.Realm

class MarkLikedTransaction(private var episodeLike: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episodeLike.like = true
    }
}
