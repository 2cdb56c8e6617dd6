/*
 * Handles menu choices for a show, where only the favorite choice changes data. It adds or deletes
 * a FavoriteShow row in a Realm transaction, based on the row found when the menu opened. It then
 * reports the change to the presenter with type "SHOW", shows a toast and closes the dialog.
 * Listen later just closes the dialog.
 */
package com.melretra.ui.library

import com.melretra.R
import com.melretra.dialogs.MenuDialog
import com.melretra.models.FavoriteShow
import com.melretra.models.Show
import io.realm.Realm
import kotlin.jvm.internal.Ref

class ShowMenuListener(
    val fragment: LibraryFragment,
    val menuDialog: Ref.ObjectRef<MenuDialog>,
    val favorite: FavoriteShow?,
    val realm: Realm,
    val show: Show
) : MenuDialog.OnItemClickListener {

    override fun onShare() {

    }

    override fun onListenLater() {
        menuDialog.element.dismiss()
    }

    override fun onAddFavorite() {
        if (favorite == null) {
            realm.executeTransaction {
                val favoriteShow = it.createObject(FavoriteShow::class.java)
                favoriteShow.showId = show.uuid
            }
            fragment.presenter.addFavorite(show.uuid, "SHOW")
            fragment.displayToast(String.format(fragment.getString(R.string.add_show_favorite), show.title))
        } else {
            realm.executeTransaction {
                favorite.deleteFromRealm()
            }
            // Unlike the episode listeners, removing a favorite show leaves the fragment's list
            // and adapter untouched.
            fragment.presenter.removeFavorite(show.uuid, "SHOW")
            fragment.displayToast(String.format(fragment.getString(R.string.remove_show_favorite), show.title))
        }
        menuDialog.element.dismiss()
    }
}
