/*
 * Shows paged comments for either a show or an episode, plus a slide-up panel with paged replies
 * to one chosen comment. Loads, sends and deletes go to a CommentsContract.Presenter, and its
 * response callbacks add results to the in-memory lists behind the two RecyclerView adapters.
 * Arguments from newInstance are read in onCreateView, and the host activity must implement
 * onDataChange by onAttach. onViewCreated supplies a CommentsPresenter if none was injected, then
 * wires all views. Page counters advance after full batches and drop to -1 after a short one,
 * which blocks further loads.
 */
package com.melretra.ui.episode.comments

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions.bitmapTransform
import com.google.android.material.snackbar.Snackbar
import com.melretra.R
import com.melretra.adapters.CommentsAdapter
import com.melretra.adapters.RepliesAdapter
import com.melretra.models.Comment
import com.melretra.models.Podcast
import com.melretra.models.Reply
import com.melretra.models.Show
import com.melretra.ui.show.onDataChange
import com.melretra.utils.PAGE_SIZE
import com.melretra.utils.SimpleDividerItemDecoration
import com.melretra.utils.slideDownInvisible
import com.melretra.utils.slideUp

import kotlinx.android.synthetic.main.fragment_comments.*

import ru.alexbykov.nopaginate.callback.OnLoadMoreListener
import ru.alexbykov.nopaginate.paginate.NoPaginate

class CommentsFragment : Fragment(), CommentsContract.View {

    internal lateinit var presenter: CommentsContract.Presenter
    lateinit var dataChange: onDataChange
    /**
     * Pagination helper for rvComments; noPaginateR below is rebuilt for rvReplies each time a
     * comment is opened.
     */
    private var noPaginate: NoPaginate? = null
    private var noPaginateR: NoPaginate? = null
    private var show: Show? = null
    private var episode: Podcast? = null
    private var isShow = false
    private var comments = ArrayList<Comment>()
    private var replies = ArrayList<Reply>()
    var adapter: CommentsAdapter? = null
    var adapterReplies: RepliesAdapter? = null
    /**
     * Next page index to request; -1 means the last page has been received.
     */
    var page = 0
    var pageR = 0
    private lateinit var contextt: Context
    /**
     * Comment whose replies panel is open; replies are sent under its uuid.
     */
    private var commentToReply: Comment? = null
    /**
     * Nickname of the last tapped reply, used to decide whether a sent reply targets that user.
     */
    private var nicknameToReply = ""

    companion object {
        /**
         * Show and episode are stored with putSerializable, and isShow decides which of the two
         * supplies the content uuid.
         */
        fun newInstance(isShow: Boolean, show: Show?, episode: Podcast?) =
            CommentsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("isShow", isShow)
                    putSerializable("episode", episode)
                    putSerializable("show", show)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws if the fragment was created without arguments, so newInstance is the expected way
        // to build it.
        isShow          = arguments!!.getBoolean("isShow", false)
        show            = arguments!!.getSerializable("show") as Show?
        episode         = arguments!!.getSerializable("episode") as Podcast?
        return inflater.inflate(R.layout.fragment_comments, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context does not implement onDataChange.
        dataChange = context as onDataChange
    }

    override fun setPresenter(presenter: CommentsContract.Presenter) { this.presenter = presenter }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contextt = view.context

        // Keeps a presenter given earlier through setPresenter and only falls back to a new
        // CommentsPresenter.
        if (!this::presenter.isInitialized) { presenter = CommentsPresenter(this) }

        initViews()
    }

    override fun initViews() {
        iconSend.setOnClickListener {
            if (etComment.text.toString().trim().isNotEmpty()) {
                val params = hashMapOf<String, Any>()
                params["comment"]       = etComment.text.toString()
                params["contentType"]   = if (isShow) "SHOW" else "EPISODE"
                // Throws if the selected show or episode, or its uuid, is null.
                params["contentUuid"]   = if (isShow) show?.uuid!! else episode?.uuid!!

                presenter.sendComment(params)
                etComment.setText("")
                // The counter is bumped by one right away; the comment itself only appears when
                // responseSaveComment runs.
                dataChange.onChangeComments(1)
            }
        }

        // Resets paging and the list so a repeated initViews starts again from page 0 without
        // duplicate items.
        page = 0
        comments.clear()
        adapter = CommentsAdapter(comments, contextt, { it ->
            slideUp(layoutReplies)

            commentToReply = it
            lblNickname.text        = it.author.nickName
            lblCommentS.text        = it.comment
            lblDateComment.text     = it.creationDate
            lblRepliesCountC.text   = it.replies.toString()

            Glide.with(contextt)
                .load(it.author.avatar)
                .apply(bitmapTransform(RoundedCorners(25)))
                .placeholder(R.drawable.default_avatar)
                .into(imgAvatar)

            // Clears the previous comment's replies and unbinds its pager, so the old listener
            // stops requesting replies for the wrong comment.
            pageR = 0
            replies.clear()
            noPaginateR?.unbind()
            noPaginateR = NoPaginate.with(rvReplies)
                .setOnLoadMoreListener(OnLoadMoreListener {
                    // The listener captures the tapped comment, so every page is fetched for that
                    // comment's uuid.
                    if (pageR > -1) {
                        presenter.getReplies(it.commentUuid, pageR, PAGE_SIZE)
                    }
                }).build()
        }, { it: Comment ->
            val builder = AlertDialog.Builder(contextt)
            builder.setMessage("¿Quieres eliminar el comentario?")
                .setPositiveButton("Aceptar", DialogInterface.OnClickListener { dialog, id ->
                    presenter.deleteComment(it.commentUuid)
                    // The comment is removed locally and the counter lowered without waiting for
                    // the presenter's result.
                    comments.remove(it)
                    adapter?.notifyDataSetChanged()
                    dataChange.onChangeComments(-1)
                })
                .setNegativeButton("Cancelar", { dialog, id -> })
            val dialog = builder.create()
            dialog.show()
        })
        rvComments.addItemDecoration(SimpleDividerItemDecoration(activity))
        rvComments.layoutManager    = LinearLayoutManager(activity)
        rvComments.adapter          = adapter

        // Binding NoPaginate fires the load-more callback, which requests page 0 first and then
        // each following page as the list scrolls.
        noPaginate = NoPaginate.with(rvComments)
            .setOnLoadMoreListener(OnLoadMoreListener {
                if (page > -1) {
                    presenter.getComments(if (isShow) show?.uuid!! else episode?.uuid!!, page, PAGE_SIZE)
                }
            }).build()

        iconClose.setOnClickListener {
            slideDownInvisible(layoutReplies)
        }

        lblBackBtn.setOnClickListener {
            slideDownInvisible(layoutReplies)
        }

        // Tapping a reply prefills "@nickname " and records the nickname for the check done when
        // sending.
        adapterReplies = RepliesAdapter(replies, contextt, { it: Reply ->
            etReply.setText("@${it.author.nickName} ")
            nicknameToReply = it.author.nickName

        }, { it: Reply ->
            val builder = AlertDialog.Builder(contextt)
            builder.setMessage("¿Quieres eliminar el comentario?")
                .setPositiveButton("Aceptar", DialogInterface.OnClickListener { dialog, id ->
                    presenter.deleteReply(it.replyUuid)
                    replies.remove(it)
                    adapterReplies?.notifyDataSetChanged()
                })
                .setNegativeButton("Cancelar", { dialog, id -> })
            val dialog = builder.create()
            dialog.show()
        })
        rvReplies.addItemDecoration(SimpleDividerItemDecoration(activity))
        rvReplies.layoutManager     = LinearLayoutManager(activity)
        rvReplies.adapter           = adapterReplies

        // Tapping the parent comment prefills its author's nickname but leaves nicknameToReply
        // unchanged.
        commentParent.setOnClickListener {
            etReply.setText("@${commentToReply?.author?.nickName} ")
        }

        iconSendReply.setOnClickListener {
            if (etReply.text.toString().trim().isNotEmpty()) {
                // True only if the text still starts with "@" plus the last tapped nickname. For
                // example, with "ana" tapped, "@ana hola" is sent with replyTo "ana", while "hola"
                // gives false and an empty replyTo.
                val isReplyToSomebody = if (nicknameToReply.isNotEmpty()) etReply.text.toString().startsWith("@$nicknameToReply") else false
                val params = hashMapOf<String, Any>()
                params["reply"]               = etReply.text.toString()
                params["isReplyToSomebody"]   = isReplyToSomebody
                // Only set once a comment has been tapped to open the panel; otherwise this
                // throws.
                params["commentUuid"]         = commentToReply!!.commentUuid
                params["replyTo"]             = if (isReplyToSomebody) nicknameToReply else ""

                presenter.sendReply(params)
                etReply.setText("")
            }
        }
    }

    override fun responseSaveComment(comment: Comment) {
        comments.add(0, comment)
        adapter?.notifyDataSetChanged()
    }

    override fun responseSaveReply(comment: Reply) {
        replies.add(0, comment)
        adapterReplies?.notifyDataSetChanged()
        // The same Comment object sits in the comments list, so raising its count and refreshing
        // the adapter updates both the panel label and the row.
        commentToReply!!.replies += 1
        lblRepliesCountC.text = "${commentToReply?.replies.toString()}"
        adapter?.notifyDataSetChanged()
    }

    override fun responseReplies(replies: ArrayList<Reply>) {
        // A full batch of PAGE_SIZE moves to the next page. Any shorter batch, including an empty
        // one, sets -1 and tells NoPaginate to stop loading.
        if (replies.size < PAGE_SIZE) {
            pageR = -1
            noPaginateR?.setNoMoreItems(true)
        } else pageR++

        this.replies.addAll(replies)
        adapterReplies?.notifyDataSetChanged()
    }

    override fun responseComments(comments: ArrayList<Comment>) {
        // Uses the same end-of-list rule as replies: a short batch ends comment paging for this
        // fragment.
        if (comments.size < PAGE_SIZE) {
            page = -1
            noPaginate?.setNoMoreItems(true)
        } else page++

        this.comments.addAll(comments)
        adapter?.notifyDataSetChanged()
    }

    override fun displayToast(message: String) {
        Snackbar.make(clComments, message, Snackbar.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        // Lets the presenter release its work before the fragment itself is torn down.
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun displayLoading(visibility: Boolean) {
    }
}
