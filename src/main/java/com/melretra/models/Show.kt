/*
 * Describes one show with its metadata, counters and tags, and implements Serializable so
 * instances can go through Java serialization.
 */
package com.melretra.models

import java.io.Serializable

/**
 * Every parameter has a default, so Show() works without arguments; only likes, dislikes, comments
 * and hasUnheardContent can change after construction.
 */
data class Show(val _id: String = "0",
                val author: String = "",
                val avatar: String = "",
                val category: String = "",
                val categoryId: String = "",
                val creationDateGMT: String = "",
                val description: String = "",
                var likes: Int = 0,
                var dislikes: Int = 0,
                val reproductions: Int = 0,
                val uuid: String = "",
                var comments: Int = 0,
                val tags: List<String> = ArrayList(),
                val title: String = "",
                val contentLink: String = "",
                var hasUnheardContent: Boolean = false): Serializable
