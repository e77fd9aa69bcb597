/*
 * Pairs a value with a long identifier; equality and hash use only the identifier, so pairs with
 * equal ids but different values count as equal.
 */
package net.melretro.wifishortcuts.legacy

import net.melretro.core.Identifiable

open class IdentifiablePair<T> : Identifiable {
    final override var identifier: Long = 0
    var value: T? = null

    constructor()

    constructor(id: Long, value: T) : this() {
        this.identifier = id
        this.value = value
    }

    override fun equals(other: Any?): Boolean {
        return other is IdentifiablePair<*> && this.identifier == other.identifier
    }

    override fun hashCode(): Int {
        return this.identifier.toInt()
    }
}
