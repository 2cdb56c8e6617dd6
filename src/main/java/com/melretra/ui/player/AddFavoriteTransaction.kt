/*
 * Inserts a FavoriteEpisode row holding the activity's current episode uuid, run inside a Realm
 * write transaction.
 */
package com.melretra.ui.player

import com.melretra.models.FavoriteEpisode
import io.realm.Realm

class AddFavoriteTransaction(private val activity: PlayerActivity) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.createObject(FavoriteEpisode::class.java).run {
            this.episodeId = activity.episode.uuid
        }
    }
}
