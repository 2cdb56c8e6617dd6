/*
 * Opens the action menu for a show. It checks the default Realm for a FavoriteShow row whose
 * showId matches the show's uuid and builds a MenuDialog whose last flag is whether that row was
 * found. It then attaches a ShowMenuListener holding the dialog holder, the row and the Realm.
 */
package com.melretra.ui.library

import com.melretra.dialogs.MenuDialog
import com.melretra.models.FavoriteShow
import com.melretra.models.Show
import io.realm.Realm
import kotlin.jvm.internal.Ref

internal class ShowMenuHandler(val fragment: LibraryFragment) : (Show) -> Unit {
    override fun invoke(show: Show) {
        val realm: Realm = Realm.getDefaultInstance()
        val favorite: FavoriteShow? = realm.where(FavoriteShow::class.java)
            .equalTo("showId", show.uuid).findFirst()


        val menuDialog: Ref.ObjectRef<MenuDialog> = Ref.ObjectRef()
        menuDialog.element = MenuDialog.newInstance(
            show.title,
            true,
            favorite != null
        )

        menuDialog.element.setListener(ShowMenuListener(fragment, menuDialog, favorite, realm, show))

        menuDialog.element.show(
            fragment.childFragmentManager,
            "account_dialog"
        )
    }
}
