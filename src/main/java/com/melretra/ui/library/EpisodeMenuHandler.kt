/*
 * Opens an episode's menu: the default Realm is searched for favorite and listen-later rows whose
 * episodeId equals the podcast uuid. Whether each row exists sets a dialog flag, and both rows are
 * handed, with the open Realm, to an EpisodeMenuHandlerListener.
 */
package com.melretra.ui.library

import com.melretra.dialogs.MenuDialog
import com.melretra.models.FavoriteEpisode
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.Podcast
import io.realm.Realm
import kotlin.jvm.internal.Ref

internal class EpisodeMenuHandler(val fragment: LibraryFragment) : (Podcast) -> Unit {
    override fun invoke(podcast: Podcast)
    {
        val db = Realm.getDefaultInstance()
        val favorite = db.where(FavoriteEpisode::class.java)
                .equalTo("episodeId", podcast.uuid).findFirst()
        val listenLater = db.where(ListenLaterEpisode::class.java)
                .equalTo("episodeId", podcast.uuid).findFirst()
        // The dialog sits in an ObjectRef so the listener can dismiss it later. The first apply
        // must set element before the second apply reads it for setListener.
        val menuDialog = Ref.ObjectRef<MenuDialog>().apply {
            element = MenuDialog.newInstance(podcast.title, false,
                    favorite != null,
                    listenLater != null)
        }.apply {
            element.setListener(

                    EpisodeMenuHandlerListener(
                            this@EpisodeMenuHandler,

                            this,
                            podcast,
                            listenLater,
                            db,
                            favorite
                    )
            )
        }
        menuDialog.element.show(fragment.childFragmentManager, "account_dialog")
    }
}
