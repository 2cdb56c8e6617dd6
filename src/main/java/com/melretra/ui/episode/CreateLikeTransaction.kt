/*
 * Realm transaction that inserts a LikeEpisode for the activity's episode with like true;
 * LikeClickListener runs it when no record exists yet.
 */
package com.melretra.ui.episode

import com.melretra.models.LikeEpisode
import io.realm.Realm

class CreateLikeTransaction(private var activity: EpisodeActivity) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val newLike = realm.createObject(LikeEpisode::class.java)
        newLike.episodeId = activity.episode!!.uuid
        newLike.like = true
    }
}
