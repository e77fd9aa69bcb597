package net.melretro.core.logging

import android.util.Log

/**
 * Levels in increasing order; the names are the ones read from "logger,LEVEL" settings.
 */
enum class LogLevel(val value: Int) {
    VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR)
}
