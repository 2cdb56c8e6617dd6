/*
 * Opens the menu for one episode on behalf of an EpisodeCategoryFragment. On each call it reads
 * the episode's favorite and listen-later records from the default Realm and shows a MenuDialog
 * seeded with whether each record exists. Share opens an action bottom sheet. Listen-later and
 * favorite each add their record if it was absent or delete it if present, then report the change
 * to the fragment's presenter and show a Snackbar. The records are read once, when the menu opens,
 * and every action works from that reading.
 */
package com.melretra.ui.categories.episodes

import com.melretra.R
import com.melretra.dialogs.ActionBottomDialogFragment
import com.melretra.dialogs.MenuDialog
import com.melretra.models.FavoriteEpisode
import com.melretra.models.ListenLaterEpisode
import com.melretra.models.Podcast
import io.realm.Realm

class EpisodeMenuHandler(private val fragment: EpisodeCategoryFragment) : (Podcast) -> Unit {
    override fun invoke(podcast: Podcast) {
        val realm = Realm.getDefaultInstance()
        // Both queries match episodeId against the podcast uuid; findFirst gives null when no
        // record exists, which the dialog receives as false.
        val fav = realm.where(FavoriteEpisode::class.java).equalTo("episodeId", podcast.uuid).findFirst()
        val listenLater = realm.where(ListenLaterEpisode::class.java).equalTo("episodeId", podcast.uuid).findFirst()
        val menuDialog = MenuDialog.newInstance(podcast.title, false, fav != null, listenLater != null)

        menuDialog.setListener(
                object : MenuDialog.OnItemClickListener {
                    override fun onShare() {
                        // The menu closes first, and the share sheet then opens under the
                        // fragment's child fragment manager.
                        menuDialog.dismiss()
                        ActionBottomDialogFragment.newInstance(podcast)
                                .show(fragment.childFragmentManager, "ActionBottomDialog")
                    }

                    override fun onListenLater() {


                        if (listenLater == null) {
                            // The record is created or deleted inside a transaction, then the
                            // presenter gets the matching add or remove call with type EPISODE,
                            // then the fragment shows the formatted message with the episode
                            // title.
                            realm.executeTransaction {
                                val lis = realm.createObject(ListenLaterEpisode::class.java)
                                lis.episodeId = podcast.uuid
                            }

                            fragment.presenter.addListenerLater(podcast.uuid, "EPISODE")
                            fragment.displayToast(String.format(fragment.getString(R.string.add_episode_listenlater), podcast.title))
                        } else {
                            realm.executeTransaction {
                                listenLater.deleteFromRealm()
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
                })
        menuDialog.show(fragment.childFragmentManager, "account_dialog")

    }

}
