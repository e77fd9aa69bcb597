package net.melretro.core.logging

import android.os.Build
import net.melretro.core.StorageUtils
import java.io.IOException

/**
 * Writes a header (device info, shared preferences) and then the logcat output to a file in
 * external storage.
 */
class LogCatWriter(private val folderName: String, private val filename: String) {

    fun appendDeviceInfo(builder: StringBuilder, appVersion: String, debugBuild: Boolean, comment: String?) {
        builder.append("App version: ").append(appVersion).append(if (debugBuild) " (debug)" else "").append('\n')
            .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
            .append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
        comment?.let { builder.append(it).append('\n') }
        builder.append('\n')
    }

    fun appendSharedPrefs(builder: StringBuilder, prefs: Map<String, *>) {
        builder.append("Shared preferences:\n")
        prefs.toSortedMap().forEach { (key, value) -> builder.append(key).append('=').append(value).append('\n') }
        builder.append('\n')
    }

    /**
     * Writes the header, then appends the logcat output filtered by filters; true when both were
     * written.
     */
    fun exportLogCat(header: CharSequence, filters: Array<String>, append: Boolean): Boolean {
        val file = StorageUtils.getExternalStorageFile(folderName, filename)
        file.parentFile?.mkdirs()
        try {
            StorageUtils.writeToFile(file, header.toString(), append)
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return LoggerManager.exportLogCat(folderName, filename, filters, true)
    }
}
