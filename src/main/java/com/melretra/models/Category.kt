/*
 * A category record whose only mutable field is selected, which defaults to false.
 */
package com.melretra.models

data class Category(
        val uuid: String,
        val name: String,
        val avatarUrl: String?,
        val color: String,
        val active: Boolean,
        val expired: Boolean,
        var selected: Boolean = false
)
