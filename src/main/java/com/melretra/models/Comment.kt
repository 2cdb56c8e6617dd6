/*
 * Holds one comment with its author, target content and counts; only replies is mutable after
 * construction.
 */
package com.melretra.models

data class Comment(
        val author: Author,
        val comment: String,
        val commentUuid: String,
        val contentType: String,
        val contentUuid: String,
        val creationDate: String,
        val dislikes: Int,
        val likes: Int,
        var replies: Int
)
