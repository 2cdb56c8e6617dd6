/*
 * An immutable author record in which only avatar may be null.
 */
package com.melretra.models

data class Author(
        val active: Boolean,
        val avatar: String?,
        val nickName: String,
        val userId: String,
        val userName: String
)
