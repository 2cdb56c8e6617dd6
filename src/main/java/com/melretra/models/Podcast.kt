/*
 * Holds one podcast episode's descriptive data together with mutable counters and playback and
 * download flags; every property has a default, so an instance can be built with no arguments.
 */
package com.melretra.models

import java.io.Serializable
import java.util.Date

/**
 * Java serialization writes every property, so Show must also be Serializable; changing any var
 * property changes this data class's equals and hashCode results.
 */
data class Podcast(

    val _id: String = "",
    val author: String = "",
    var audioFile: String = "",
    val avatar: String = "",
    val category: String = "",
    val categoryId: String = "",
    val creationDateGMT: Date = Date(),
    val description: String = "",
    val duration: Int = 0,
    val episode: Int = 0,
    var likes: Int = 0,
    var dislikes: Int = 0,
    var reproductions: Int = 0,
    val season: Int = 0,
    val show: Show = Show(),
    val tags: List<String> = mutableListOf(),
    val title: String = "",
    val uuid: String = "",
    var comments: Int = 0,

    val contentLink: String = "",

    var unlistened: Boolean = true,

    var isPlaying: Boolean = false,
    var index: Int = 0,
    var playingIndex: Int = 0,
    var state: Int = 0,
    var isDownloaded: Boolean = false


) : Serializable
