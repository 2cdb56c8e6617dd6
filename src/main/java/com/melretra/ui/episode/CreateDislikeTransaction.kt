/*
 * Realm transaction that creates a new LikeEpisode for the listener's current episode and stores
 * it as disliked; the activity's episode must be non-null.
 */
package com.melretra.ui.episode

import com.melretra.models.LikeEpisode

import io.realm.Realm

class CreateDislikeTransaction(private val listener: DislikeClickListener) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val episode = realm.createObject(LikeEpisode::class.java)
        episode.episodeId = listener.activity.episode!!.uuid
        episode.dislike = true
    }
}
