/*
 * Reads and writes typed SharedPreferences values by string key or by string resource id. The
 * resource-id overloads resolve the id through the context and then call the string-key versions.
 * Each write opens an editor and finishes it with commit or apply, depending on commitChanges.
 */
package net.melretro.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

open class PrefsHelper(
        private val context: Context,
        val sharedPreferences: SharedPreferences,
        val commitChanges: Boolean = false
) {

    /**
     * Uses the context's default shared preferences.
     */
    constructor(context: Context, commitChanges: Boolean = false)
            : this(context, PreferenceManager.getDefaultSharedPreferences(context), commitChanges)

    open fun <T> loadPrefByType(keyResId: Int, defaultValue: T): T {
        return loadPrefByType(context.getString(keyResId), defaultValue)
    }

    open fun <T> loadPrefByType(key: String, defaultValue: T): T {
        // Reads use the same sharedPreferences that the writes go to.
        val prefs = sharedPreferences
        // The getter is chosen by the runtime type of defaultValue, so a default of 5 reads an
        // Int. Any other default is treated as a Set<String>. SharedPreferences throws
        // ClassCastException if the key holds a value of a different type.
        @Suppress("UNCHECKED_CAST")
        return when (defaultValue) {
            is Boolean -> prefs.getBoolean(key, defaultValue) as T
            is String -> prefs.getString(key, defaultValue) as T
            is Int -> prefs.getInt(key, defaultValue) as T
            is Long -> prefs.getLong(key, defaultValue) as T
            is Float -> prefs.getFloat(key, defaultValue) as T
            else -> prefs.getStringSet(key, defaultValue as Set<String>) as T
        }
    }

    open fun loadStringPref(key: String, defaultValue: String?): String? {
        return sharedPreferences.getString(key, defaultValue)
    }

    /**
     * The default value is also a resource string, looked up the same way as the key.
     */
    open fun loadStringPref(keyResId: Int, defaultResid: Int): String? {
        return loadStringPref(context.getString(keyResId), context.getString(defaultResid))
    }

    open fun changePrefByType(keyResId: Int, value: Any) {
        changePrefByType(context.getString(keyResId), value)
    }

    open fun changePrefByType(key: String, value: Any) {
        // With commitChanges set, commit writes synchronously. Otherwise Editor.apply writes
        // asynchronously.
        sharedPreferences.edit().apply {
            // A Double is stored as a Float, so 0.1 comes back as 0.1f and must be read with a
            // Float default. A value of any unlisted type is cast to Set<String>.
            when (value) {
                is Boolean -> putBoolean(key, value)
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                is Double -> putFloat(key, value.toFloat())
                else -> putStringSet(key, value as Set<String>)
            }
        }.apply { if (commitChanges) commit() else apply() }
    }

    /**
     * Stores value.toString(), so 42 becomes "42". loadStringPref can read it, but loadPrefByType
     * with an Int default fails on the type mismatch.
     */
    open fun changeStringPref(key: String, value: Any) {
        sharedPreferences.edit().apply {
            putString(key, value.toString())
        }.apply { if (commitChanges) commit() else apply() }
    }

    open fun changeStringPref(keyResId: Int, value: Any) = changeStringPref(context.getString(keyResId), value)

}
