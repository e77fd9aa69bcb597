@file:JvmName("CrashManagerKt")

package net.melretro.crashlib

import net.melretro.core.logging.Logger
import net.melretro.core.logging.LoggerManager

/**
 * Uses CrashManager's class, so this file's log lines appear under CrashManager.
 */
internal val LOG: Logger = LoggerManager.logFor(CrashManager::class.java)
