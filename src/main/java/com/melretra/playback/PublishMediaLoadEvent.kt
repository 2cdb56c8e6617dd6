package com.melretra.playback

import com.melretra.models.Podcast

/**
 * Posted on EventBus before skipToQueueItem; the service takes the queue item's index into this list.
 */
class PublishMediaLoadEvent(val mediaList: ArrayList<Podcast>)
