@file:JvmName("PermissionManagerKt")

package net.melretro.wifishortcuts.utils

import net.melretro.permlib.PermissionChecker
import net.melretro.permlib.Request

/**
 * Adapts a plain callback to the library interface. The Request is dropped, so one handler cannot
 * tell requests apart.
 */
fun onResult(handler: (Boolean) -> Unit): PermissionChecker.OnResultHandler {
    return object : PermissionChecker.OnResultHandler {
        override fun onResult(request: Request, granted: Boolean) {
            handler(granted)
        }
    }
}
