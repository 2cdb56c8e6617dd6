/*
 * Persists a podcast entry in Realm; defaults on every field supply the no-argument constructor
 * Realm needs, and downloaded starts false.
 */
package com.melretra.models

import io.realm.RealmObject

open class DownloadedPodcasts (
        var uuid: String = "",
        var uuidShow: String = "",
        var title: String = "",
        var subtitle: String = "",
        var duration: Int = 0,
        var avatar: String = "",
        var idDownload: Long = 0,
        var author: String = "",
        var downloaded:Boolean = false
) : RealmObject()
