package com.melretra.adapters

import com.melretra.models.DownloadedPodcasts

import io.realm.Realm

internal class DeleteEpisodeTransaction(private val episode: DownloadedPodcasts) :
    Realm.Transaction {
    /**
     * Must run inside executeTransaction on a managed object; episode is invalid afterwards.
     */
    override fun execute(realm: Realm) {
        episode.deleteFromRealm()
    }
}
