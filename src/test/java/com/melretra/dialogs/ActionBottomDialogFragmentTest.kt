/*
 * Drives the home feed's share flow from the first episode's menu to its share sheet, and checks
 * each share button by reading the next intent the home activity started. Only two share targets
 * are installed on the package manager. Each installed target gets an intent addressed to its own
 * package that carries the episode link. The third target, which is not installed, gets its store
 * page instead. The copy button puts the title and link on the clipboard and shows a toast.
 */
package com.melretra.dialogs

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melretra.AppTest
import com.melretra.R
import com.melretra.adapters.EpisodesHomeAdapter
import com.melretra.ui.home.HomeFragment
import com.melretra.ui.home.startHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J12: the share sheet sends the episode to the installed apps, sends to the store page for missing ones, copies the link. */
class ActionBottomDialogFragmentTest : AppTest() {

    @Test
    fun shareSheet() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        // Only these two packages are marked installed, so the third share button below takes the
        // not-installed path.
        for (name in listOf("com.facebook.katana", "com.whatsapp"))
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        val home = startHome()
        val list = home.findViewById<RecyclerView>(R.id.rvEpisodes)
        // Waits until the adapter holds 20 rows, so that items[0] and the view holder of row 0
        // both exist.
        idleUntil { list.adapter?.itemCount == 20 }
        val episode = (list.adapter as EpisodesHomeAdapter).items[0]
        // The menu and the share sheet are found by tag in the HomeFragment's child fragment
        // manager, not in the activity's manager.
        val feed = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first().childFragmentManager
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iconMore).performClick()
        idleUntil { feed.findFragmentByTag("account_dialog")?.view != null }
        feed.findFragmentByTag("account_dialog")!!.requireView().findViewById<View>(R.id.btnShare).performClick()
        var sheet: View? = null
        idleUntil { sheet = feed.findFragmentByTag("ActionBottomDialog")?.view; sheet != null }
        // Pops the next intent the home activity started, so each tap is checked against the
        // intent that this tap alone produced.
        fun tap(id: Int): Intent {
            sheet!!.findViewById<View>(id).performClick()
            return shadowOf(home).nextStartedActivity
        }
        val facebook = tap(R.id.shareFacebook)
        assertEquals("com.facebook.katana", facebook.`package`)
        assertEquals(episode.contentLink, facebook.getStringExtra(Intent.EXTRA_TEXT))
        val whatsapp = tap(R.id.shareWhatsapp)
        assertEquals(Intent.ACTION_SEND to "com.whatsapp", whatsapp.action to whatsapp.`package`)
        // This target's text has a prefix before ": " and the link, so only its ending is
        // compared.
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(": " + episode.contentLink))
        val twitter = tap(R.id.shareTwitter)
        assertEquals("https://play.google.com/store/apps/details?id=com.twitter.android", twitter.dataString)
        sheet!!.findViewById<View>(R.id.shareLink).performClick()
        // Copying starts no activity, so the result is read from the system clipboard's first item
        // instead.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains(episode.title) && clip.endsWith(episode.contentLink))
        assertEquals("Link copiado", ShadowToast.getTextOfLatestToast())
    }
}
