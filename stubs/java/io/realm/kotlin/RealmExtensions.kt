// Stand-in for io.realm.kotlin's Realm extensions (where, createObject by type argument).
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmObject

inline fun <reified T : RealmObject> Realm.where() = where(T::class.java)

inline fun <reified T : RealmObject> Realm.createObject() = createObject(T::class.java)
