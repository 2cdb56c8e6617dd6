// Stand-in for io.realm.RealmResults: the objects a findAll matched, as a list.
package io.realm

class RealmResults<E : RealmObject> internal constructor(private val items: MutableList<E>) : AbstractList<E>() {

    override val size get() = items.size

    override fun get(index: Int) = items[index]

    /** Takes every object of this result out of the store; needs a write transaction. */
    fun deleteAllFromRealm() {
        items.forEach { it.deleteFromRealm() }
        items.clear()
    }
}
