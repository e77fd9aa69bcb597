/*
 * Declares one Long identifier that every implementing type must expose.
 */
package net.melretro.core

interface Identifiable {
    val identifier: Long
}
