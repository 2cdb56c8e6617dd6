/*
 * Handles the menu choices for an episode listed in the library, with the same steps as the
 * downloaded-episode listener. Share opens a bottom sheet for the podcast. Listen later and
 * favorite each toggle a Realm row keyed by the episode uuid, report it to the presenter as
 * "EPISODE", show a formatted toast and close the menu.
 */
package com.melretra.ui.library

import com.melretra.R
import com.melretra.dialogs.ActionBottomDialogFragment
import com.melretra.dialogs.MenuDialog
import com.melretra.models.FavoriteEpisode
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.Podcast
import io.realm.Realm
import kotlin.jvm.internal.Ref

class LibraryEpisodeMenuListener(
    val fragment: LibraryFragment,
    val menuDialog: Ref.ObjectRef<MenuDialog>,
    val podcast: Podcast,
    val listenLater: ListenLaterEpisode?,
    val realm: Realm,
    val favorite: FavoriteEpisode?
) : MenuDialog.OnItemClickListener {

    override fun onShare() {
        menuDialog.element.dismiss()

        val bottomSheetFragment = ActionBottomDialogFragment.newInstance(podcast);
        bottomSheetFragment.show(fragment.childFragmentManager, "ActionBottomDialog")
    }

    override fun onListenLater() {
        // Null means no listen-later row existed when the menu opened, so one is created inside a
        // transaction. A non-null row is a managed object of this same Realm and is deleted inside
        // one, since Realm accepts writes only within a transaction.
        if (listenLater == null) {
            realm.executeTransaction {
                val listenLaterEpisode: ListenLaterEpisode =
                    it.createObject(ListenLaterEpisode::class.java)
                listenLaterEpisode.episodeId = podcast.uuid
            }
            fragment.presenter.addListenerLater(podcast.uuid, "EPISODE")
            fragment.displayToast(String.format(fragment.getString(R.string.add_episode_listenlater), podcast.title))
        } else {
            realm.executeTransaction {
                listenLater.deleteFromRealm()
            }
            fragment.presenter.removeListenerLater(podcast.uuid, "EPISODE")
            fragment.displayToast(String.format(fragment.getString(R.string.remove_episode_listenlater), podcast.title))
            fragment.episodes.remove(podcast)
            fragment.episodesAdapter?.notifyDataSetChanged()
        }
        menuDialog.element.dismiss()
    }

    override fun onAddFavorite() {
        if (favorite == null) {
            realm.executeTransaction {
                val favoriteEpisode = it.createObject(FavoriteEpisode::class.java)
                favoriteEpisode.episodeId = podcast.uuid
            }
            fragment.presenter.addFavorite(podcast.uuid, "EPISODE")
            fragment.displayToast(String.format(fragment.getString(R.string.add_episode_favorite), podcast.title))
        } else {
            realm.executeTransaction {
                favorite.deleteFromRealm()
            }
            fragment.presenter.removeFavorite(podcast.uuid, "EPISODE")
            fragment.displayToast(String.format(fragment.getString(R.string.remove_episode_favorite), podcast.title))
            // After a favorite is removed, the podcast leaves the fragment's episode list, and
            // notifyDataSetChanged makes the adapter redraw all rows from that changed list.
            fragment.episodes.remove(podcast)
            fragment.episodesAdapter?.notifyDataSetChanged()
        }
        menuDialog.element.dismiss()
    }
}
