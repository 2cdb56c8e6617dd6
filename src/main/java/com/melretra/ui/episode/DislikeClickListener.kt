/*
 * Handles a tap on the dislike button by moving the current episode's stored reaction through
 * Realm. It looks up the LikeEpisode for the episode's uuid and picks one of four cases from its
 * state. Each case reports the change to the presenter, updates the in-memory counters and their
 * labels, runs the matching transaction synchronously, and tints the icons (the highlight colour
 * for active, white for inactive). The activity's episode must be non-null in every case.
 */
package com.melretra.ui.episode

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.melretra.R
import com.melretra.models.LikeEpisode

import io.realm.Realm

class DislikeClickListener(
        val activity: EpisodeActivity,
        private val realm: Realm
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // findFirst returns null when the episode has no stored reaction yet, which selects the
        // create branch below.
        val episodeLike = realm.where(LikeEpisode::class.java).equalTo("episodeId", activity.episode!!.uuid).findFirst()
        if(episodeLike == null){
            activity.presenter.addDislike(activity.episode!!.uuid, "EPISODE")
            realm.executeTransaction(CreateDislikeTransaction(this))

            activity.episode!!.dislikes++
            activity.findViewById<TextView>(R.id.lblDislikes).text = activity.episode!!.dislikes.toString()
            activity.findViewById<ImageView>(R.id.iconDislike).setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
        } else if(episodeLike.like){
            activity.presenter.removeLike(activity.episode!!.uuid, "EPISODE")
            activity.presenter.addDislike(activity.episode!!.uuid, "EPISODE")
            activity.episode!!.dislikes++
            activity.findViewById<TextView>(R.id.lblDislikes).text = activity.episode!!.dislikes.toString()
            activity.episode!!.likes--
            activity.findViewById<TextView>(R.id.lblLikes).text = activity.episode!!.likes.toString()
            realm.executeTransaction(LikeToDislikeTransaction(episodeLike))

            activity.findViewById<ImageView>(R.id.iconDislike).setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
            activity.findViewById<ImageView>(R.id.iconLike).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        } else if(episodeLike.dislike){
            activity.presenter.removeDislike(activity.episode!!.uuid, "EPISODE")
            activity.episode!!.dislikes--
            activity.findViewById<TextView>(R.id.lblDislikes).text = activity.episode!!.dislikes.toString()
            realm.executeTransaction(RemoveDislikeTransaction(episodeLike))

            activity.findViewById<ImageView>(R.id.iconDislike).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        } else {
            activity.presenter.addDislike(activity.episode!!.uuid, "EPISODE")
            activity.episode!!.dislikes++
            activity.findViewById<TextView>(R.id.lblDislikes).text = activity.episode!!.dislikes.toString()
            realm.executeTransaction(AddDislikeTransaction(episodeLike))

            activity.findViewById<ImageView>(R.id.iconDislike).setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
        }
    }
}
