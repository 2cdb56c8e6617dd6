// Stand-in for io.realm.RealmObject: base of the stored models (plain objects held by the Realm stand-in).
package io.realm

abstract class RealmObject {

    /** Takes this object out of the store; needs a write transaction. */
    fun deleteFromRealm() {
        Realm.checkWrite()
        Realm.store[javaClass]?.remove(this)
    }
}
