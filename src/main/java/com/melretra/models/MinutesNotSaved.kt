/*
 * Realm-stored minute count for two id strings; defaults are empty and zero.
 */
package com.melretra.models

import io.realm.RealmObject

open class MinutesNotSaved(
    var uuid: String = "",
    var uuidShow: String = "",
    var minutes: Int = 0
) : RealmObject()
