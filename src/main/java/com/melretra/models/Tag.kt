/*
 * Wraps a single mutable tag string in a data class.
 */
package com.melretra.models

data class Tag(var tag: String)
