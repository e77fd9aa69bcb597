package net.melretro.core.logging

import android.content.Context
import net.melretro.core.StorageUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader

object LoggerManager {

    private val DEFAULT_LEVEL = LogLevel.INFO

    // Reconstruct logger when level is set.
    private val loggers = HashMap<String, Logger>()

    private fun setLevel(
        logName: String,
        level: LogLevel
    ) {
        // Replaces any earlier logger for this name; references already handed out keep the old
        // level.
        loggers[logName] = Logger(logName, level)
    }

    @JvmStatic
    @JvmOverloads
    fun logFor(
        logName: String,
        overrideLevel: LogLevel = DEFAULT_LEVEL
    ): Logger {
        // Use the log for this logName when there is one,
        loggers[logName]?.let { return it }
        // Otherwise crawl up the log name hierarchy, from the most specific level upwards,
        // until there is a log for that hierarchy level (dot.hierarchy.parts).
        val dotHierarchy = getDotHierarchy(logName)
        // For "a.b.C" this checks "a.b.C", then "a.b", then "a"; a parent's logger is returned
        // without caching it under the child name.
        for (i in dotHierarchy.size - 1 downTo 0) {
            loggers[dotHierarchy[i]]?.let { return it }
        }
        // Then create a new log for that log name and keep it.
        return Logger(logName, overrideLevel).also { loggers[logName] = it }
    }

    @JvmStatic
    @JvmOverloads
    fun logFor(
        clazz: Class<*>,
        overrideLevel: LogLevel = DEFAULT_LEVEL
    ): Logger {
        return logFor(clazz.name, overrideLevel)
    }

    inline fun <reified T> logFor(): Logger = logFor(T::class.java)

    /**
     * Reads the log settings from a string array resource.
     *
     * @param context
     * @param logSettingsRes from R.array like R.array.log_levels
     */
    fun init(context: Context, logSettingsRes: Int): Logger {
        return init(context, context.resources.getStringArray(logSettingsRes))
    }

    fun init(context: Context, logSettings: Array<String>): Logger {
        // Each entry is "logName,LEVEL".
        logSettings.forEach {
            // For example "net.melretro,DEBUG" gives ["net.melretro", "DEBUG"]; entries with any
            // other count are skipped.
            val parts: Array<String> = it.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            if (parts.size == 2) {
                // LogLevel.valueOf throws IllegalArgumentException for a name that matches no
                // constant exactly, such as lowercase.
                setLevel(parts[0], levelOf(parts[1]))
            }
        }
        // Resolved after all settings are applied, so the context class picks up a matching name
        // or parent entry.
        return logFor(context.javaClass)
    }

    private fun levelOf(name: String?): LogLevel {
        return when (name) {
            null -> LogLevel.INFO
            else -> LogLevel.valueOf(name)
        }
    }

    /**
     * Create an array of String that attempts to represent a dot delimited hierarchy.
     *
     * @param value a dot delimited hierarchy as derived from a class name.
     * @return an array of dot joined String levels.
     */
    private fun getDotHierarchy(value: String): Array<String> {
        // For example "a.b.C" gives ["a", "a.b", "a.b.C"].
        val parts:Array<String> = value.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Kotlin can init array with fn, where Java cannot init with dynamic contents
        return Array(parts.size, {""}).apply {
            this[0] = parts[0]
            for (i in 1 until parts.size)
                this[i] = this[i - 1] + "." + parts[i]
        }
    }

    fun exportLogCat(folderName: String, filename: String, filters: Array<String>, append: Boolean = false): Boolean {
        // Filters are joined with spaces and passed as one argument string.
        return this.exportLogCat(folderName, filename, filters.joinToString(separator = " "), append)
    }

    // Writes the logcat output to a file in external storage.
    fun exportLogCat(folderName: String, filename: String, filter: String, append: Boolean = false): Boolean {
        // An empty filename throws before any file or process is touched.
        if(filename.isEmpty()) {
            throw IllegalArgumentException("Filename is empty.")
        } else {
            logFactory().value.i { "exportLogCat: " + folderName + "/" + filename }
        }
        var success = false
        val logFile: File = StorageUtils.getExternalStorageFile(folderName, filename)
        // -d dumps the current buffer and exits, so the read loop reaches end of stream.
        val command = "logcat -d -v threadtime " + filter
        logFile.parentFile?.let {
            if(!it.exists())
                it.mkdirs() // for sub-directory structure
        }
        var rdr: InputStreamReader? = null
        var inr: BufferedReader? = null
        var fw: FileWriter? = null
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec(command)
            rdr = InputStreamReader(process.inputStream)
            inr = BufferedReader(rdr)
            fw = FileWriter(logFile, append)
            var line: String? = inr.readLine()
            while (line != null) {
                fw.write(line)
                fw.write("\n")
                line = inr.readLine()
            }
            // Set only after every line is written; an IOException leaves the result false.
            success = true
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            fw?.close()
            inr?.close()
            rdr?.close()
            // Ends the process and closes its other streams.
            process?.destroy()
        }
        return success
    }

}

fun <R : Any> R.logFactory(): Lazy<Logger> {
    // Lookup waits until first access, so settings loaded by init before then apply.
    return lazy { LoggerManager.logFor(this.javaClass) }
}

fun logFor(clazz: Class<*>): Logger = LoggerManager.logFor(clazz)
