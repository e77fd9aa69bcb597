/*
 * Keeps one instance, built by the creator from the first init argument. Later init calls return
 * that instance and ignore their argument.
 */
package net.melretro.core

open class SingletonHolder<out T, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator
    @Volatile private var instanceValue: T? = null

    open fun init(arg: A): T = instanceValue ?: synchronized(this) {
        instanceValue ?: creator!!(arg).apply { instanceValue = this; creator = null }
    }

    /**
     * Throws until init has run.
     */
    val instance by lazy { instanceValue ?: throw IllegalStateException("Not initalized.") }

    @JvmName("requireInstance") fun getInstance(): T = instance

}
