/*
 * Pairs the view and presenter interfaces for the comments screen. Presenter methods start
 * requests for comments and replies, and results come back through the view's matching response
 * callbacks.
 */
package com.melretra.ui.episode.comments

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.Comment
import com.melretra.models.Reply

class CommentsContract {

    interface View : BaseView<Presenter> {

        fun responseSaveComment(comment: Comment)

        fun responseSaveReply(comment: Reply)

        fun responseComments(comments: ArrayList<Comment>)

        fun responseReplies(replies: ArrayList<Reply>)
    }

    interface Presenter : BasePresenter {

        fun sendComment(request: Map<String, Any>)

        fun getComments(contentUuid: String, page: Int, size: Int)

        fun getReplies(commentUuid: String, page: Int, size: Int)

        fun sendReply(request: Map<String, Any>)

        /**
         * The delete calls have no matching view callback.
         */
        fun deleteComment(commentUuid: String)

        fun deleteReply(replyUuid: String)
    }
}
