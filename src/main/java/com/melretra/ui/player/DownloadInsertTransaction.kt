/*
 * Records a started download as a DownloadedPodcasts row. It copies display fields from the
 * activity's current episode and stores the DownloadManager id used later to remove the download.
 * Note that title holds the show's title and subtitle holds the episode's title.
 */
package com.melretra.ui.player

import com.melretra.models.DownloadedPodcasts
import io.realm.Realm

class DownloadInsertTransaction(private val activity: PlayerActivity, private val downloadId: Long) :
    Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.createObject(DownloadedPodcasts::class.java).run {
            this.uuid = activity.episode.uuid
            this.uuidShow = activity.episode.show.uuid
            this.title = activity.episode.show.title
            this.subtitle = activity.episode.title
            this.duration = activity.episode.duration
            this.avatar = activity.episode.avatar
            this.author = activity.episode.author
            this.idDownload = downloadId
        }
    }
}
