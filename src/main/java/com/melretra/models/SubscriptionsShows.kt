/*
 * Realm-stored object holding one uuid string, declared open so Realm can subclass it.
 */
package com.melretra.models

import io.realm.RealmObject

open class SubscriptionsShows(var uuid: String = ""): RealmObject()
