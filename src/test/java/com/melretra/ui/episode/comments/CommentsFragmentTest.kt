/*
 * Checks CommentsFragment inside EpisodeActivity and inside ShowActivity against the server object
 * the tests inspect. Comments and replies are seeded through the API with blocking calls. The
 * fragment's lists are then paged, posted to, replied in and deleted from through its views. view
 * finds the one CommentsFragment among the activity's fragments and looks up a view in it, and
 * confirm presses the positive button of the newest AlertDialog. The second test checks that after
 * one comment's replies are closed, opening another comment shows only that comment's 21 replies.
 */
package com.melretra.ui.episode.comments

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.melretra.R
import com.melretra.adapters.CommentsAdapter
import com.melretra.adapters.RepliesAdapter
import com.melretra.models.Comment
import com.melretra.rest.ServiceGenerator
import com.melretra.ui.ScreenTest
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.ui.show.ShowActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** J23: comments and replies on an episode and on a show. */
class CommentsFragmentTest : ScreenTest() {

    /**
     * This is a getter, so each use calls getInstance at that moment rather than once when the
     * test object is built.
     */
    private val api get() = ServiceGenerator.getInstance()

    private fun comment(content: String, type: String, text: String) =
        api.sendComment(mapOf("comment" to text, "contentType" to type, "contentUuid" to content)).blockingFirst()

    private fun reply(comment: Comment, text: String) =
        api.sendReply(mapOf("reply" to text, "isReplyToSomebody" to false, "commentUuid" to comment.commentUuid, "replyTo" to "")).blockingFirst()

    /**
     * single fails the test if the activity holds zero CommentsFragment instances or more than
     * one.
     */
    private fun FragmentActivity.view(id: Int) = supportFragmentManager.fragments.filterIsInstance<CommentsFragment>().single().requireView().findViewById<View>(id)
    private fun FragmentActivity.list(id: Int) = view(id) as RecyclerView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * after is a dialog that was already shown; waiting for a different AlertDialog keeps a second
     * delete from pressing the earlier dialog's button again.
     */
    private fun confirm(after: android.app.Dialog? = null) {
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog() != after }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The condition is always true, so the idle pass only runs the work the click posted
        // before the next step.
        idleUntil { true }
    }

    @Test
    fun commentsArePagedPostedRepliedAndDeleted() {
        val user = signIn()
        // 21 comments make a full first page of 20 plus a second page; total is read from the
        // server because ep-06 may hold other comments as well.
        repeat(21) { comment("ep-06", "EPISODE", "c$it") }
        val total = server.comments("ep-06").size
        val activity = Robolectric.buildActivity(EpisodeActivity::class.java, Intent().putExtra("episodeUuid", "ep-06")).setup().get()
        // The tabs are built once the episode has been loaded.
        idleUntil { activity.supportFragmentManager.fragments.any { it is CommentsFragment && it.view != null } }
        val comments = activity.list(R.id.rvComments)
        idleUntil { comments.count() == 20 }
        comments.row(19)
        idleUntil { comments.count() == total }
        // The header count is the baseline: posting adds one to it right away and deleting returns
        // it to this value.
        val count = activity.findViewById<TextView>(R.id.lblComments).text.toString().toInt()

        (activity.view(R.id.etComment) as EditText).setText("hola")
        activity.view(R.id.iconSend).performClick()
        assertEquals("${count + 1}", activity.findViewById<TextView>(R.id.lblComments).text)
        idleUntil { comments.count() == total + 1 }
        // The new comment heads the list at row 0.
        assertEquals("hola", comments.row(0).text(R.id.lblComment))

        comments.row(0).performClick()
        activity.view(R.id.commentParent).performClick()
        // The reply field is prefilled with "@", the part of the username before '@', and a space.
        val nick = user.username.substringBefore('@')
        val answer = activity.view(R.id.etReply) as EditText
        assertEquals("@$nick ", answer.text.toString())
        answer.append("sí")
        activity.view(R.id.iconSendReply).performClick()
        val replies = activity.list(R.id.rvReplies)
        idleUntil { replies.count() == 1 }
        assertEquals("1", activity.view(R.id.lblRepliesCountC).let { (it as TextView).text })
        replies.row(0).performClick()
        // Tapping the first reply prefills the same mention, because that reply was also written
        // by this user.
        assertEquals("@$nick ", answer.text.toString())
        answer.append("gracias")
        activity.view(R.id.iconSendReply).performClick()
        // uuid belongs to the comment at row 0, the one just posted, and its replies are the ones
        // checked on the server.
        val uuid = (comments.adapter as CommentsAdapter).items[0].commentUuid
        // The newest reply heads the list (a late first page may add the earlier one again below it).
        idleUntil { server.replies(uuid) == listOf("@$nick gracias", "@$nick sí") &&
            (replies.adapter as RepliesAdapter).items.firstOrNull()?.reply == "@$nick gracias" }

        // The first reply row holds the newest reply, "gracias", so deleting it leaves only the
        // earlier "sí" reply.
        replies.row(0).findViewById<View>(R.id.iconMenu).performClick()
        confirm()
        idleUntil { server.replies(uuid) == listOf("@$nick sí") }
        // The dialog from the reply delete is kept, so confirm waits for the comment's own dialog
        // instead of pressing this one again.
        val shown = ShadowDialog.getLatestDialog()
        comments.row(0).findViewById<View>(R.id.iconMenu).performClick()
        confirm(shown)
        // The count drops back to the baseline right away, and the server side is awaited
        // afterwards.
        assertEquals("$count", activity.findViewById<TextView>(R.id.lblComments).text)
        idleUntil { "hola" !in server.comments("ep-06") }
    }

    @Test
    fun openingAnotherCommentLoadsOnlyItsReplies() {
        signIn()
        val first = comment("show-6", "SHOW", "primero")
        // Each comment gets 21 replies, one more than the 20 rows of a first page.
        repeat(21) { reply(first, "a$it") }
        val second = comment("show-6", "SHOW", "segundo")
        repeat(21) { reply(second, "b$it") }
        val show = api.getShow("show-6").blockingFirst()
        val activity = Robolectric.buildActivity(ShowActivity::class.java, Intent().putExtra("show", show)).setup().get()
        val comments = activity.list(R.id.rvComments)
        val replies = activity.list(R.id.rvReplies)
        idleUntil { comments.count() >= 2 }

        // Row 1 is opened and closed first, then row 0; the expected b replies show that row 0 is
        // the later comment, "segundo".
        comments.row(1).performClick()
        idleUntil { replies.count() == 20 }
        activity.view(R.id.iconClose).performClick()
        comments.row(0).performClick()
        idleUntil { replies.count() == 20 }
        replies.row(19)
        idleUntil { replies.count() >= 21 }
        // The sleep and the idle pass give any late answer for the first comment's replies time to
        // arrive; the list must still hold exactly 21 rows.
        Thread.sleep(300)
        idleUntil { true }
        assertEquals(21, replies.count())
        // Every shown reply is one of b0 to b20, so none of the first comment's a replies appear
        // in the list.
        assertEquals((0..20).map { "b$it" }.toSet(), (0..20).map { replies.row(it).text(R.id.lblComment) }.toSet())
    }
}
