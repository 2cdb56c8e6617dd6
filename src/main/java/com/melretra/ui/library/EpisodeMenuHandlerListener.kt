/*
 * Applies the menu's taps for one episode. Each toggle decides between add and remove from the row
 * captured when the menu opened. It writes the change to the local Realm inside a transaction,
 * tells the fragment's presenter with the type "EPISODE", shows a toast formatted with the podcast
 * title, and dismisses the dialog. A removal also drops the podcast from the fragment's episode
 * list.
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

/**
 * Listener for the menu built by EpisodeMenuHandler. A null listenLater or favorite means
 * no row with this uuid existed when the menu opened, so that tap adds.
 */
internal class EpisodeMenuHandlerListener(
        private val outer: EpisodeMenuHandler,
        private val menuDialog: Ref.ObjectRef<MenuDialog>,
        private val podcast: Podcast,
        private val listenLater: ListenLaterEpisode?,
        private val realm: Realm,
        private val favorite: FavoriteEpisode?
) : MenuDialog.OnItemClickListener {
    override fun onShare() {
        // The menu is dismissed first, so the share sheet opens on the fragment's child manager
        // without the menu left behind it.
        menuDialog.element.dismiss()
        ActionBottomDialogFragment.newInstance(podcast).show(outer.fragment.childFragmentManager, "ActionBottomDialog")
    }

    override fun onListenLater() {
        if (listenLater == null)
        {
            // episodeId holds the podcast uuid, the field the lookups in EpisodeMenuHandler
            // match on.
            realm.executeTransaction { db: Realm ->
                db.createObject(ListenLaterEpisode::class.java).apply {
                    episodeId = podcast.uuid
                }
            }
            outer.fragment.presenter.addListenerLater(podcast.uuid, "EPISODE")
            outer.fragment.displayToast(String.format(outer.fragment.getString(R.string.add_episode_listenlater), podcast.title))
        }
        else
        {
            // deleteFromRealm needs an open write transaction. After it runs, the listenLater
            // object is no longer valid and must not be read.
            realm.executeTransaction {
                listenLater.deleteFromRealm()
            }
            outer.fragment.presenter.removeListenerLater(podcast.uuid, "EPISODE")
            outer.fragment.displayToast(String.format(outer.fragment.getString(R.string.remove_episode_listenlater), podcast.title))
            // Only the removal branch changes the shown list. notifyDataSetChanged redraws every
            // row because no position is known.
            outer.fragment.episodes.remove(podcast)
            outer.fragment.episodesAdapter?.notifyDataSetChanged()
        }
        menuDialog.element.dismiss()
    }
    override fun onAddFavorite() {
        if (favorite == null)
        {
            realm.executeTransaction { db: Realm ->
                db.createObject(FavoriteEpisode::class.java).apply {
                    episodeId = podcast.uuid
                }
            }
            outer.fragment.presenter.addFavorite(podcast.uuid, "EPISODE")
            outer.fragment.displayToast(String.format(outer.fragment.getString(R.string.add_episode_favorite),
                    podcast.title))
        }
        else
        {
            realm.executeTransaction {
                favorite.deleteFromRealm()
            }
            outer.fragment.presenter.removeFavorite(podcast.uuid, "EPISODE")
            outer.fragment.displayToast(String.format(outer.fragment.getString(R.string.remove_episode_favorite),
                    podcast.title))
            outer.fragment.episodes.remove(podcast)
            outer.fragment.episodesAdapter?.notifyDataSetChanged()
        }
        menuDialog.element.dismiss()
    }

}
