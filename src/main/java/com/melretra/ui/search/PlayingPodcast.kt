/*
 * Bundles a podcast with a boolean play-state flag, compared by value.
 */
package com.melretra.ui.search

import com.melretra.models.Podcast

data class PlayingPodcast(val podcast: Podcast, val isPlaying: Boolean)
