// Stand-in for io.realm.RealmConfiguration: the store is in memory, so the settings have no effect.
package io.realm

class RealmConfiguration private constructor() {

    class Builder {
        fun name(name: String) = this

        fun deleteRealmIfMigrationNeeded() = this

        fun build() = RealmConfiguration()
    }
}
