/*
 * Toggles one episode's listen-later and favorite state from its menu dialog, writing the change
 * to Realm and then to the fragment's presenter. The nullness of listenLat and fav, fixed when the
 * listener is built, decides for each tap whether a record keyed by the podcast uuid is created or
 * the given record is deleted. After each toggle the fragment shows a snackbar message and the
 * dialog is dismissed. On a removal the episode is also taken out of the fragment's episodes list
 * and the adapter is told to redraw.
 */
package com.melretra.ui.library.favorites

import com.melretra.R
import com.melretra.dialogs.MenuDialog
import com.melretra.models.FavoriteEpisode
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.Podcast

import io.realm.Realm

class FavoriteEpisodeMenuListener (private val fragment: FavoritesFragment,
                                   private val listenLat: ListenLaterEpisode?,
                                   private val realm: Realm,
                                   private val podcast: Podcast,
                                   private val menuDialog: MenuDialog,
                                   private val fav: FavoriteEpisode?): MenuDialog.OnItemClickListener  {

    /**
     * Share has no action here, and the dialog is left open.
     */
    override fun onShare() {
    }

    override fun onListenLater() {
        if (listenLat == null) {
            // executeTransaction runs the block synchronously and commits when it returns, so the
            // Realm record exists before the presenter is told.
            realm.executeTransaction {
                // createObject is only allowed inside a write transaction, which is why the record
                // is made and its id set within the block.
                val listenLaterEpisode = realm.createObject(ListenLaterEpisode::class.java)
                listenLaterEpisode.episodeId = podcast.uuid
            }
            fragment.presenter.addListenerLater(podcast.uuid, "EPISODE")
            fragment.displayToast(String.format(fragment.getString(R.string.add_episode_listenlater), podcast.title))
        } else {
            realm.executeTransaction {
                listenLat.deleteFromRealm()
            }

            fragment.presenter.removeListenerLater(podcast.uuid, "EPISODE")
            fragment.displayToast(String.format(fragment.getString(R.string.remove_episode_listenlater), podcast.title))
            fragment.episodes.remove(podcast)
            fragment.episodesAdapter?.notifyDataSetChanged()
        }

        // Dismissal happens on both branches, so each tap closes the menu once.
        menuDialog.dismiss()
    }

    override fun onAddFavorite() {
        if (fav == null) {
            realm.executeTransaction {
                val favoriteEpisode = realm.createObject(FavoriteEpisode::class.java)
                favoriteEpisode.episodeId = podcast.uuid
            }
            fragment.presenter.addFavorite(podcast.uuid, "EPISODE")
            fragment.displayToast(String.format(fragment.getString(R.string.add_episode_favorite), podcast.title))
        } else {
            realm.executeTransaction {
                fav.deleteFromRealm()
            }

            fragment.presenter.removeFavorite(podcast.uuid, "EPISODE")
            fragment.displayToast(String.format(fragment.getString(R.string.remove_episode_favorite), podcast.title))
            // Removing the item and then notifying the adapter keeps the list and the screen in
            // step without a new fetch.
            fragment.episodes.remove(podcast)
            fragment.episodesAdapter?.notifyDataSetChanged()
        }
        menuDialog.dismiss()
    }
}
