/*
 * Sentinel minimum values marking a missing long, id or int.
 */
package net.melretro.core

object Constants {
    const val NULL_LONG = Long.MIN_VALUE
    const val NULL_ID = NULL_LONG
    const val NULL_INT = Int.MIN_VALUE
}
