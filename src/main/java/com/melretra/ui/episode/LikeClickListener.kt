/*
 * Handles a tap on the like button by reading the episode's LikeEpisode from the Realm supplied at
 * construction. It then picks one of four cases: no record, already liked, disliked, or neither
 * flag set. Each case tells the presenter and adjusts the in-memory like or dislike counters on
 * activity.episode. It also refreshes the count labels and icon tints, and persists the new flags
 * through a small Realm transaction. Unlike the favorite and listen-later listeners, this one does
 * not fetch a Realm per click.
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

class LikeClickListener(private var activity : EpisodeActivity, private var realm : Realm) : View.OnClickListener {
    override fun onClick(view : View?) {
        // findFirst returns null when the episode has no local like record, so null is treated as
        // its own state.
        val likeEpisode = realm.where(LikeEpisode::class.java).equalTo("episodeId", activity.episode!!.uuid).findFirst()
        if (likeEpisode == null){
            // No stored state yet: record a new like
            activity.presenter.addLike(activity.episode!!.uuid, "EPISODE")
            // Counters change only in memory on activity.episode; for example, a displayed 10
            // becomes 11.
            activity.episode!!.likes += 1

            activity.findViewById<TextView>(R.id.lblLikes).text = activity.episode!!.likes.toString()
            realm.executeTransaction(CreateLikeTransaction(activity))
            activity.findViewById<ImageView>(R.id.iconLike).setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
        }else if (likeEpisode.like){
            // Already liked: undo the like
            activity.presenter.removeLike(activity.episode!!.uuid, "EPISODE")
            // Undoing a like lowers the count, so 11 becomes 10, and the icon tint returns to
            // white.
            activity.episode!!.likes -= 1
            activity.findViewById<TextView>(R.id.lblLikes).text = activity.episode!!.likes.toString()
            realm.executeTransaction(ClearLikeTransaction(likeEpisode))
            activity.findViewById<ImageView>(R.id.iconLike).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }else if (likeEpisode.dislike) {
            // Disliked: switch the dislike to a like
            activity.presenter.removeDislike(activity.episode!!.uuid, "EPISODE")
            activity.presenter.addLike(activity.episode!!.uuid, "EPISODE")
            // Switching moves one vote, so 5 likes and 3 dislikes become 6 and 2.
            activity.episode!!.likes += 1
            activity.episode!!.dislikes -= 1
            activity.findViewById<TextView>(R.id.lblLikes).text = activity.episode!!.likes.toString()
            activity.findViewById<TextView>(R.id.lblDislikes).text = activity.episode!!.dislikes.toString()
            realm.executeTransaction(SwitchToLikeTransaction(likeEpisode))
            activity.findViewById<ImageView>(R.id.iconDislike).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            activity.findViewById<ImageView>(R.id.iconLike).setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
        }else{
            // The record exists with neither like nor dislike set, so like is set again and
            // counted, turning 0 into 1.
            activity.presenter.addLike(activity.episode!!.uuid, "EPISODE")
            realm.executeTransaction(ConfirmLikeTransaction(likeEpisode))
            activity.episode!!.likes += 1
            activity.findViewById<TextView>(R.id.lblLikes).text = activity.episode!!.likes.toString()
            activity.findViewById<ImageView>(R.id.iconLike).setColorFilter(Color.parseColor("#00FDF8"), PorterDuff.Mode.SRC_IN)
        }
    }
}
