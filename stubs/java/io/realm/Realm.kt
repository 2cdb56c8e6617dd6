// Stand-in for io.realm.Realm (Realm Java, which cannot run on the JVM): an in-memory object store
// for the whole process. Queries return the very objects it holds, so changes to them are seen by all.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper

class Realm private constructor() {

    /** Work done inside a write transaction. */
    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }

        fun interface OnError {
            fun onError(error: Throwable)
        }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(clazz)

    /** Makes a new object with the class's no-argument constructor and stores it. */
    fun <E : RealmObject> createObject(clazz: Class<E>): E {
        checkWrite()
        return clazz.getDeclaredConstructor().newInstance().also { store.getOrPut(clazz) { mutableListOf() }.add(it) }
    }

    /** Removes every object; for tests. */
    fun deleteAll() {
        checkWrite()
        store.clear()
    }

    fun beginTransaction() {
        check(snapshot == null) { "The Realm is already in a write transaction." }
        snapshot = store.mapValuesTo(HashMap()) { it.value.toMutableList() }
    }

    fun commitTransaction() {
        checkWrite()
        snapshot = null
    }

    /** Puts back the objects the store held at begin (field changes on them stay). */
    fun cancelTransaction() {
        checkWrite()
        store.clear()
        store.putAll(snapshot!!)
        snapshot = null
    }

    /** A throw from [transaction] cancels it and is passed on. */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            cancelTransaction()
            throw e
        }
        commitTransaction()
    }

    /**
     * Runs [transaction] at once; the outcome goes to [onSuccess] or [onError], posted to this
     * thread's looper when it has one, as the real callbacks are.
     */
    fun executeTransactionAsync(transaction: Transaction, onSuccess: Transaction.OnSuccess, onError: Transaction.OnError) {
        val error = try {
            executeTransaction(transaction)
            null
        } catch (e: Throwable) {
            e
        }
        val callback = Runnable { if (error == null) onSuccess.onSuccess() else onError.onError(error) }
        Looper.myLooper()?.let { Handler(it).post(callback) } ?: callback.run()
    }

    companion object {
        internal val store = HashMap<Class<*>, MutableList<RealmObject>>()
        private var snapshot: HashMap<Class<*>, MutableList<RealmObject>>? = null
        private var configuration: RealmConfiguration? = null

        internal fun checkWrite() = check(snapshot != null) { "Cannot modify managed objects outside of a write transaction." }

        fun init(context: Context) {}

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            this.configuration = configuration
        }

        fun getDefaultInstance(): Realm {
            checkNotNull(configuration) { "Call Realm.init and setDefaultConfiguration first." }
            return Realm()
        }
    }
}
