/*
 * Realm transaction that deletes the given DownloadedPodcasts object; the object must be managed
 * by the Realm running the transaction.
 */
package com.melretra.ui.episode

import com.melretra.models.DownloadedPodcasts

import io.realm.Realm

class DeleteDownloadTransaction(private val episodeDl: DownloadedPodcasts) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episodeDl.deleteFromRealm()
    }
}
