/*
 * Answers the three actions of one episode's MenuDialog for an EpisodeCategoryFragment, using a
 * Realm instance and the favorite and listen-later records the caller found. Share replaces the
 * menu with an action bottom sheet. Listen-later and favorite each flip whether their Realm record
 * exists, call the presenter's matching add or remove, show a Snackbar and close the menu.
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
 * A null listenLat or fav means no record existed when the menu opened, so the action creates one;
 * a non-null record is deleted instead.
 */
internal class EpisodeMenuListener(
    private val fragment: EpisodeCategoryFragment,
    private val menuDialog: MenuDialog,
    val podcast: Podcast,
    private val listenLat: ListenLaterEpisode?,
    private val realm: Realm,
    private val fav: FavoriteEpisode?
) :
    MenuDialog.OnItemClickListener {

    override fun onShare() {
        menuDialog.dismiss()
        ActionBottomDialogFragment.newInstance(podcast)
            .show(fragment.childFragmentManager, "ActionBottomDialog")
    }

    override fun onListenLater() {


        if (listenLat == null) {
            // Realm creates objects only inside a write transaction, so createObject and the
            // episodeId assignment both run in executeTransaction.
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
}
