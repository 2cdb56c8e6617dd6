/*
 * Realm transaction that deletes a given ListenLaterEpisode, which must be managed by the Realm
 * running it.
 */
package com.melretra.ui.episode

import com.melretra.models.ListenLaterEpisode
import io.realm.Realm

/**
 * Class ListenLaterRemoveTransaction
 */

class ListenLaterRemoveTransaction(private var listenLater: ListenLaterEpisode) : Realm.Transaction {
    override fun execute(realm: Realm) {
        this.listenLater.deleteFromRealm()
    }
}
