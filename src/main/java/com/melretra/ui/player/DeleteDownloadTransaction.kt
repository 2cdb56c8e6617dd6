/*
 * Deletes the given DownloadedPodcasts object from Realm when run as a write transaction.
 */
package com.melretra.ui.player

import com.melretra.models.DownloadedPodcasts
import io.realm.Realm

class DeleteDownloadTransaction(private val podcasts: DownloadedPodcasts) : Realm.Transaction {
    override fun execute(realm: Realm) {
        podcasts.deleteFromRealm()
    }
}
