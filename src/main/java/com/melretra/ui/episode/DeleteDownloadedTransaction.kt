/*
 * Realm transaction that removes the given managed DownloadedPodcasts object from its Realm, the
 * same as DeleteDownloadTransaction.
 */
package com.melretra.ui.episode

import com.melretra.models.DownloadedPodcasts

import io.realm.Realm

class DeleteDownloadedTransaction(private val episodeDl: DownloadedPodcasts) : Realm.Transaction {
    override fun execute(realm: Realm) {
        episodeDl.deleteFromRealm()
    }
}
