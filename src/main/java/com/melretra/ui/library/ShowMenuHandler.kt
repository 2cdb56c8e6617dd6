package com.melretra.ui.library

import com.melretra.dialogs.MenuDialog
import com.melretra.models.FavoriteShow
import com.melretra.models.Show
import io.realm.Realm
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class ShowMenuHandler(val fragment: LibraryFragment) : Lambda<Unit>(1), Function1<Show, Unit> {
    override fun invoke(it: Show) {
        // The listener writes with this same instance and deletes the row read through it.
        var realm: Realm = Realm.getDefaultInstance()
        // Shows are matched on showId; null means the show is not yet a favorite.
        val favorite: FavoriteShow? = realm.where(FavoriteShow::class.java)
            .equalTo("showId", it.uuid).findFirst()


        val menuDialog: Ref.ObjectRef<MenuDialog> = Ref.ObjectRef()
        // Unlike the episode menu, no listen-later state is passed.
        menuDialog.element = MenuDialog.newInstance(
            it.title,
            true,
            favorite != null
        )

        menuDialog.element!!.setListener(ShowMenuListener(fragment, menuDialog, favorite, realm, it));

        menuDialog.element!!.show(
            fragment.childFragmentManager,
            "account_dialog"
        )
    }
}
