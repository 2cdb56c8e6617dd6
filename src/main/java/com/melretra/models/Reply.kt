/*
 * Immutable data holder for one reply to a comment, carrying its author, text, vote counts and
 * identifiers.
 */
package com.melretra.models

data class Reply(val author: Author,
                 val commentUuid: String,
                 val creationDate: String,
                 val dislikes: Int,
                 val likes: Int,
                 val isReplyToSomebody: Boolean,
                 val reply: String,
                 val replyTo: String,
                 val replyUuid: String)
