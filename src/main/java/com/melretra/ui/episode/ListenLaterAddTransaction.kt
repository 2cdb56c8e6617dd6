/*
 * Realm transaction that creates a ListenLaterEpisode holding the current episode's uuid.
 */
package com.melretra.ui.episode

import com.melretra.models.ListenLaterEpisode
import io.realm.Realm

/**
 * Class ListenLaterAddTransaction
 */

class ListenLaterAddTransaction(private var activity: EpisodeActivity, private var realm : Realm) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Writes via the constructor's Realm; ListenLaterClickListener passes the same instance it
        // executes on.
        val newListenLater = this.realm.createObject(ListenLaterEpisode::class.java)
        newListenLater.episodeId = activity.episode!!.uuid
    }
}
