/*
 * Handles a MenuDialog's share, listen-later and favorite actions for one episode; the caller
 * supplies the dialog, the Realm instance and any existing records. Each toggle creates or deletes
 * the local Realm record, reports the change to the fragment's presenter with type EPISODE, shows
 * a Snackbar and closes the menu.
 */
package com.melretra.ui.categories.episodes

import com.melretra.R
import com.melretra.dialogs.ActionBottomDialogFragment
import com.melretra.dialogs.MenuDialog
import com.melretra.models.FavoriteEpisode
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.Podcast
import io.realm.Realm

/**
 * listenLat and fav are the records found when the menu opened; null means the record is absent,
 * so the matching action adds one instead of removing it.
 */
class EpisodeMenuItemListener(
    private val fragment: EpisodeCategoryFragment, private val listenLat: ListenLaterEpisode?, private val realm: Realm,
    private val podcast: Podcast, private val menuDialog: MenuDialog, private val fav: FavoriteEpisode?
) :
    MenuDialog.OnItemClickListener {


    override fun onListenLater() {
        if (listenLat == null) {
            realm.executeTransaction {
                val listenLater = realm.createObject(ListenLaterEpisode::class.java)
                listenLater.episodeId = podcast.uuid
            }
            fragment.presenter.addListenerLater(podcast.uuid, "EPISODE")
            fragment.displayToast(String.format(fragment.getString(R.string.add_episode_listenlater), podcast.title))

        } else {
            realm.executeTransaction {
                listenLat.deleteFromRealm()
            }
            fragment.presenter.removeListenerLater(podcast.uuid, "EPISODE")
            fragment.displayToast(String.format(fragment.getString(R.string.remove_episode_listenlater), podcast.title))
        }
        // Both branches end by closing the menu.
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
        }
        menuDialog.dismiss()

    }

    /**
     * Sharing closes the menu first, then opens the action bottom sheet for the same episode.
     */
    override fun onShare() {
        menuDialog.dismiss()
        ActionBottomDialogFragment.newInstance(podcast)
            .show(fragment.childFragmentManager, "ActionBottomDialog")
    }
}
