/*
 * Realm transaction that creates a FavoriteEpisode holding the current episode's uuid.
 */
package com.melretra.ui.episode

import com.melretra.models.FavoriteEpisode
import io.realm.Realm

/**
 * Class FavoriteAddTransaction
 */

class FavoriteAddTransaction(private var activity: EpisodeActivity, private var realm : Realm) : Realm.Transaction {
    override fun execute(realm : Realm) {
        // Creates through the constructor's Realm, not the execute argument; FavoriteClickListener
        // passes the same instance it executes on.
        val newFavorite = this.realm.createObject(FavoriteEpisode::class.java)
        newFavorite.episodeId = activity.episode!!.uuid
    }
}
