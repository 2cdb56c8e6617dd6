/*
 * Realm transaction that records a started download as a new DownloadedPodcasts object, copying
 * fields from the listener's current episode, which must be non-null. Note the mapping: title
 * receives the show title while subtitle receives the episode title, and idDownload keeps the
 * download manager id passed in.
 */
package com.melretra.ui.episode

import com.melretra.models.DownloadedPodcasts

import io.realm.Realm

class CreateDownloadTransaction(private val listener: DownloadClickListener, private val dlp: Long) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val episodeDl = realm.createObject(DownloadedPodcasts::class.java)
        episodeDl.uuid = listener.activity.episode!!.uuid
        episodeDl.uuidShow = listener.activity.episode!!.show.uuid
        episodeDl.title = listener.activity.episode!!.show.title
        episodeDl.subtitle = listener.activity.episode!!.title
        episodeDl.duration = listener.activity.episode!!.duration
        episodeDl.avatar = listener.activity.episode!!.avatar
        episodeDl.author = listener.activity.episode!!.author
        episodeDl.idDownload = dlp
    }
}
