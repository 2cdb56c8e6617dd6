/*
 * Realm transaction that deletes a given FavoriteEpisode, which must be managed by the Realm
 * running it.
 */
package com.melretra.ui.episode

import com.melretra.models.FavoriteEpisode
import io.realm.Realm

/**
 * Class FavoriteRemoveTransaction
 */

class FavoriteRemoveTransaction(private var favorite: FavoriteEpisode) : Realm.Transaction {
    override fun execute(realm : Realm) {
        this.favorite.deleteFromRealm()
    }
}
