// A small stand-in for the unserved com.daasuu.bl bubble layout library, written from its callers.
package com.daasuu.bl

/**
 * The side of the bubble that the arrow points out of.
 */
enum class ArrowDirection {
    LEFT, RIGHT, TOP, BOTTOM
}
