/*
 * Realm-stored record pairing two id strings with initial and pause second counts.
 */
package com.melretra.models

import io.realm.RealmObject

open class ListenedMinutes(
    var uuid: String = "",
    var uuidShow: String = "",
    var initSecond: Int = 0,
    var pauseSecond: Int = 0
) : RealmObject()
