package net.melretro.core.logging

import android.os.Build
import android.util.Log
import java.util.regex.Pattern

/* ktlint-disable no-unit-return */
class Logger(val logName: String, var level: LogLevel) {

    fun isLoggable(level: LogLevel): Boolean {
        return level.value >= this.level.value
    }

    private val tag: String get() = createStackElementTag(stackTraceElement) ?: "NO TAG"

    /**
     * The tag walk and the message lambda run only when the level passes, so filtered calls build
     * no string and no stack trace.
     */
    fun v(msg: () -> String) {
        if (isLoggable(LogLevel.VERBOSE)) {
            Log.v(tag, msg())
        }
    }

    fun v(msg: () -> String, t: Throwable) {
        if (isLoggable(LogLevel.VERBOSE)) {
            Log.v(tag, msg(), t)
        }
    }

    fun d(msg: () -> String) {
        if (isLoggable(LogLevel.DEBUG)) {
            Log.d(tag, msg())
        }
    }

    fun d(msg: () -> String, t: Throwable) {
        if (isLoggable(LogLevel.DEBUG)) {
            Log.d(tag, msg(), t)
        }
    }

    fun i(msg: () -> String) {
        if (isLoggable(LogLevel.INFO)) {
            Log.i(tag, msg())
        }
    }

    fun i(msg: () -> String, t: Throwable) {
        if (isLoggable(LogLevel.INFO)) {
            Log.i(tag, msg(), t)
        }
    }

    fun w(msg: () -> String) {
        if (isLoggable(LogLevel.WARN)) {
            Log.w(tag, msg())
        }
    }

    fun w(msg: () -> String, t: Throwable) {
        if (isLoggable(LogLevel.WARN)) {
            Log.w(tag, msg(), t)
        }
    }

    /**
     * Error messages skip isLoggable and are always sent.
     */
    fun e(msg: () -> String) {
        Log.e(tag, msg())
    }

    fun e(msg: () -> String, t: Throwable) {
        Log.e(tag, msg(), t)
    }

    /**
     * Extract the tag which should be used for the message from the `element`. By default
     * this will use the class name without any anonymous class suffixes (e.g., `Foo$1`
     * becomes `Foo`).
     */
    private fun createStackElementTag(element: StackTraceElement): String? {
        // For example "net.melretro.Foo$1$2" becomes "Foo".
        var tag = element.className
        val m = ANONYMOUS_CLASS.matcher(tag)
        if (m.find()) {
            tag = m.replaceAll("")
        }
        tag = tag.substring(tag.lastIndexOf('.') + 1)
        // Tag length limit was removed in API 24.
        return if (tag.length <= MAX_TAG_LENGTH || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Before API 24 a longer tag is cut to its first 23 characters.
            tag
        } else tag.substring(0, MAX_TAG_LENGTH)
    }

    private val stackTraceElement: StackTraceElement
        /**
         * Get the STE associated with the current logger call.
         */
        get() {
            val stackTrace = Throwable().stackTrace
            if (stackTrace.size <= CALL_STACK_INDEX) {
                throw IllegalStateException(
                    "Synthetic stacktrace didn't have enough elements: are you using proguard?")
            }
            return stackTrace[CALL_STACK_INDEX]
        }

    companion object {
        private const val MAX_TAG_LENGTH = 23
        /**
         * Frame 0 is this getter, 1 the tag getter, 2 the v/d/i/w/e method, so 3 is the caller
         * whose class becomes the tag.
         */
        private const val CALL_STACK_INDEX = 3
        /** Matches anonymous class suffixes such as `$1` at the end of a class name. */
        private val ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$")
    }
}
