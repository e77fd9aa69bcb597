/*
 * Makes random Long ids from the hash of a random UUID.
 */
package net.melretro.core

import java.util.UUID

object IdentifierFactory {

    fun fromUUID(): Long {
        return UUID.randomUUID().hashCode().toLong()
    }

}
