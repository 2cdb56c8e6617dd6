// Stand-in for io.realm.RealmQuery: conditions on fields read by name, checked against the store
// when a find runs.
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {

    private val conditions = mutableListOf<(E) -> Boolean>()

    fun equalTo(fieldName: String, value: String?) = equal(fieldName, value)

    fun equalTo(fieldName: String, value: Long?) = equal(fieldName, value)

    fun findFirst(): E? = matches().firstOrNull()

    /**
     * Copied when the find runs, so later store changes don't show, unlike Realm's live results.
     */
    fun findAll() = RealmResults(matches().toMutableList())

    private fun equal(fieldName: String, value: Any?) = apply { conditions.add { read(it, fieldName) == value } }

    @Suppress("UNCHECKED_CAST")
    private fun matches() = (Realm.store[clazz].orEmpty() as List<E>).filter { o -> conditions.all { it(o) } }

    private fun read(o: Any, fieldName: String): Any? {
        var c: Class<*>? = o.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == fieldName }?.let {
                it.isAccessible = true
                return it.get(o)
            }
            c = c.superclass
        }
        throw IllegalArgumentException("Invalid field name: '$fieldName'")
    }
}
