/*
 * Offers helpers for text files, assets and paths on external storage. readFromFile and
 * writeToFile move whole strings. Relative paths are placed under the external storage directory.
 */
package net.melretro.core

import android.content.res.Resources
import android.os.Environment
import net.melretro.core.logging.logFactory
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.InputStreamReader

object StorageUtils {

    private val LOG by logFactory()

    @Suppress("unused")
    fun loadAsset(res: Resources, assetName: String): String {
        val text = StringBuilder()
        // Lines are joined without separators, so line breaks are lost.
        BufferedReader(InputStreamReader(res.assets.open(assetName))).use {
            var line = it.readLine()
            while (line != null) {
                text.append(line)
                line = it.readLine()
            }
        }
        return text.toString()
    }

    fun getExternalStorageFile(folderName: String?, filename: String?): File {
        // For example, folder "logs" and file "a.txt" give "logs/a.txt". A null or empty part is
        // left out, with its separator.
        val path = listOfNotNull(folderName?.ifEmpty { null }, filename).joinToString(File.separator)
        val sdcard = Environment.getExternalStorageDirectory()
        // The check is a plain string prefix test. A path already under external storage is kept
        // as given. Any other absolute path, such as "/etc/x", is rejected, and a relative path is
        // resolved under the external storage root.
        return if (path.startsWith(sdcard.absolutePath))
            File(path)
        else if (File(path).isAbsolute)
            throw IllegalArgumentException("'$path' is not on external storage.")
        else
            File(sdcard, path)
    }

    fun readFromFile(file: File): String {
        val text = StringBuilder()
        // As in loadAsset, line breaks are dropped.
        BufferedReader(FileReader(file)).use {
            var line = it.readLine()
            while (line != null) {
                text.append(line)
                line = it.readLine()
            }
        }
        return text.toString()
    }

    @Suppress("unused")
    fun writeToFile(folderName: String, filename: String, content: String, append: Boolean) {
        writeToFile(getExternalStorageFile(folderName, filename), content, append)
    }

    fun writeToFile(file: File, content: String, append: Boolean) {
        // FileWriter creates the file if needed, but the parent folder must already exist. With
        // append false, existing content is replaced.
        FileWriter(file, append).use {
            if (append)
                it.append(content)
            else
                it.write(content)
        }
    }

    fun ensureFolder(folderName: String) {
        // A relative name resolves against the process working directory, not external storage.
        // The result of mkdirs is ignored.
        File(folderName).let { if (!it.exists()) it.mkdirs() }
    }

    fun deleteFiles(vararg files: File) {
        for (file in files) {
            // A bare name such as "a.txt" has no parent file, so it is skipped and not deleted.
            file.parentFile?.let {
                if (it.exists() && file.exists()) {
                    LOG.d { "deleteFiles file=${file.name}" }
                    file.delete()
                }
            }
        }
    }

}
