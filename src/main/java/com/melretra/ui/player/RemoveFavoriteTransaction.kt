/*
 * Deletes the given FavoriteEpisode object from Realm inside a write transaction.
 */
package com.melretra.ui.player

import com.melretra.models.FavoriteEpisode
import io.realm.Realm

class RemoveFavoriteTransaction(private val favorite: FavoriteEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        favorite.deleteFromRealm()
    }
}
