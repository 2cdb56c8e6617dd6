/*
 * Opens the action menu for a downloaded episode. It checks the default Realm for a favorite row
 * and a listen-later row whose episodeId matches the episode's uuid. It then builds a MenuDialog
 * flagged with whether each row was found. Finally it attaches a DownloadedEpisodeMenuListener
 * that holds the same Realm and the found rows and carries out whichever option is picked.
 */
package com.melretra.ui.library

import com.melretra.dialogs.MenuDialog
import com.melretra.models.FavoriteEpisode
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.Podcast
import io.realm.Realm
import kotlin.jvm.internal.Ref

internal class DownloadedEpisodeMenuHandler(val fragment: LibraryFragment) : (Podcast) -> Unit {
    override fun invoke(podcast: Podcast) {
        val realm: Realm = Realm.getDefaultInstance()
        // A null result means this episode has no such row. The listener reads null as "add" and
        // non-null as "remove".
        val favorite: FavoriteEpisode? = realm.where(FavoriteEpisode::class.java)
            .equalTo("episodeId", podcast.uuid).findFirst()

        val listenLater: ListenLaterEpisode? = realm.where(ListenLaterEpisode::class.java)
            .equalTo("episodeId", podcast.uuid).findFirst()

        // The holder is filled before the listener is built, so the listener's element finds the
        // dialog.
        val menuDialog: Ref.ObjectRef<MenuDialog> = Ref.ObjectRef()
        menuDialog.element = MenuDialog.newInstance(
            podcast.title,
            false,
            favorite != null,
            listenLater != null
        )

        menuDialog.element.setListener(DownloadedEpisodeMenuListener(fragment, menuDialog, podcast, listenLater, realm, favorite))

        menuDialog.element.show(
            fragment.childFragmentManager,
            "account_dialog"
        )
    }
}
