/*
 * Toggles whether the current episode is queued to listen later. It looks up a local
 * ListenLaterEpisode by the episode's uuid, then creates or deletes it in a Realm transaction. It
 * informs the presenter with the type "EPISODE", shows a toast with the episode title, and swaps
 * the playlist icon between its on and off drawables. The local record is written before the
 * presenter is called.
 */
package com.melretra.ui.episode

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.melretra.R
import com.melretra.models.ListenLaterEpisode
import io.realm.Realm

/**
 * Class Listen Later Click Listener
 */

class ListenLaterClickListener(private var activity: EpisodeActivity) : View.OnClickListener {
    override fun onClick(view : View?) {
        //todo: refactor
        val realm = Realm.getDefaultInstance()
        // The presence of a record alone means the episode is in listen later.
        var listenLaterEpisodes = realm.where(ListenLaterEpisode::class.java).equalTo("episodeId", activity.episode!!.uuid).findFirst()

        if (listenLaterEpisodes == null){
            // Add to listen later
            realm.executeTransaction(ListenLaterAddTransaction(activity, realm))
            activity.presenter.addListenerLater(activity.episode!!.uuid, "EPISODE")
            // The string resource acts as a format pattern filled with the episode title.
            activity.displayToast(String.format(activity.getString(R.string.add_episode_listenlater), activity.episode!!.title))
            activity.findViewById<ImageView>(R.id.iconListenLater).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_library_playlist_on))
        }else{
            //remove from Listen Later
            realm.executeTransaction(ListenLaterRemoveTransaction(listenLaterEpisodes))
            activity.presenter.removeListenerLater(activity.episode!!.uuid, "EPISODE")
            activity.displayToast(String.format(activity.getString(R.string.remove_episode_listenlater), activity.episode!!.title))
            activity.findViewById<ImageView>(R.id.iconListenLater).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_library_playlist_off))
        }
    }
}
