/*
 * Converts values of one Gson type to and from JSON text, and carries that text in Bundle string
 * entries or in files through StorageUtils. Every call builds a fresh Gson from the shared
 * builder, so later changes to the builder still take effect.
 */
package net.melretro.core

import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.lang.reflect.Type

class JsonSerializer<T>(
        val type: Type,
        val prettyPrint: Boolean = true,
        val builder: GsonBuilder = GsonBuilder()) {

    private fun build(): Gson {
        if (prettyPrint) builder.setPrettyPrinting()
        return builder.create()
    }

    fun getFromString(s: String): T {
        return build().fromJson(s, type)
    }

    fun putToString(obj: T): String {
        return build().toJson(obj)
    }

    fun getFromBundle(b: Bundle, key: String): T {
        // If the key is missing, checkNotNull throws IllegalStateException before any parsing.
        return getFromString(checkNotNull(b.getString(key)))
    }

    fun putToBundle(b: Bundle, key: String, obj: T) {
        b.putString(key, putToString(obj))
    }

    fun getFromStorage(file: File): T {
        return getFromString(StorageUtils.readFromFile(file))
    }

    fun putToStorage(file: File, obj: T) {
        // The file is overwritten, not appended to.
        StorageUtils.writeToFile(file, putToString(obj), false)
    }

}
