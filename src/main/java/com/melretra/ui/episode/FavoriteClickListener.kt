/*
 * Toggles the current episode's favorite state on click. It looks up a local FavoriteEpisode by
 * the episode's uuid, then either creates or deletes that record through a Realm transaction. It
 * notifies the presenter with the type "EPISODE" and shows a toast naming the episode. It also
 * swaps the favorite icon between its on and off drawables. The local record is written before the
 * presenter is called.
 */
package com.melretra.ui.episode

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.melretra.R
import com.melretra.models.FavoriteEpisode
import io.realm.Realm

/**
 * Class Favorite Click Listener
 */

class FavoriteClickListener(private var activity : EpisodeActivity) : View.OnClickListener {
    override fun onClick(view : View?) {
        //todo: refactor
        val realm = Realm.getDefaultInstance()
        // The presence of a record is the favorite state; no flag is stored on it.
        var favoriteEpisodes = realm.where(FavoriteEpisode::class.java).equalTo("episodeId", activity.episode!!.uuid).findFirst()
        if (favoriteEpisodes == null){
            // Add to favorite
            realm.executeTransaction(FavoriteAddTransaction(activity, realm))
            activity.presenter.addFavorite(activity.episode!!.uuid, "EPISODE")
            // The string resource is used as a format pattern with the episode title as its
            // argument.
            activity.displayToast(String.format(activity.getString(R.string.add_episode_favorite), activity.episode!!.title))
            activity.findViewById<ImageView>(R.id.iconFavorite).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_library_favorites_on))
        }else{
            //remove from favorite
            realm.executeTransaction(FavoriteRemoveTransaction(favoriteEpisodes))
            activity.presenter.removeFavorite(activity.episode!!.uuid, "EPISODE")
            activity.displayToast(String.format(activity.getString(R.string.remove_episode_favorite), activity.episode!!.title))
            activity.findViewById<ImageView>(R.id.iconFavorite).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_library_favorites_off))
        }
    }
}
