/*
 * Checks the grid of all shows in ShowsListActivity: six shows sorted by title, favoriting one
 * through its menu dialog, and opening it. The same second tile is used throughout, so the
 * favorited show and the opened show must match. The Show passed to ShowActivity is read back from
 * the "show" extra of the started intent.
 */
package com.melretra.ui.shows

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melretra.R
import com.melretra.adapters.ShowsFavoritesAdapter
import com.melretra.models.Show
import com.melretra.ui.ScreenTest
import com.melretra.ui.show.ShowActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J21: the grid of all shows, opened and favorited through its menu. */
class ShowsListActivityTest : ScreenTest() {

    @Test
    fun showsAreListedByTitleFavoritedAndOpened() {
        val user = signIn()
        val activity = Robolectric.buildActivity(ShowsListActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.rvShows)
        // Waits for all six shows before reading the adapter's items.
        idleUntil { grid.count() == 6 }
        val titles = (grid.adapter as ShowsFavoritesAdapter).items.map { it.title }
        // Titles must already be sorted, so comparing with their sorted copy checks the order.
        assertEquals(titles.sorted(), titles)

        grid.row(1).findViewById<View>(R.id.iconMore).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAddFavorite).performClick()
        // The snackbar names the favorited show by its title.
        assertEquals("${titles[1]} se agregó a favoritos", snackbar(activity.window.decorView))
        idleUntil { server.list(user.username, "favorite", "SHOW").size == 1 }

        grid.row(1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ShowActivity::class.java.name, next.component!!.className)
        val show = next.getSerializableExtra("show") as Show
        assertEquals(titles[1], show.title)
        // The favorite stored on the server is the same show that opened, matched by uuid.
        assertEquals(listOf(show.uuid), server.list(user.username, "favorite", "SHOW"))
    }
}
