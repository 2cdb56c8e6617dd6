package com.melretra.adapters

import com.melretra.models.DownloadedPodcasts

import io.realm.Realm

internal class DeleteEpisodeTransaction2(private val episodeL: DownloadedPodcasts) :
    Realm.Transaction {
    /**
     * Must run inside executeTransaction on a managed object; episodeL is invalid afterwards.
     */
    override fun execute(realm: Realm) {
        episodeL.deleteFromRealm()
    }
}
