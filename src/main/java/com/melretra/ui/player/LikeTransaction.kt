/*
 * Sets like on an existing LikeEpisode and leaves dislike unchanged.
 */
package com.melretra.ui.player

import com.melretra.models.LikeEpisode
import io.realm.Realm

class LikeTransaction(private val episode: LikeEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episode.like = true
    }
}
