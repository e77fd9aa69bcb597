/*
 * An ObservableField mirroring one SharedPreferences key, read through helper.loadPrefByType with
 * defaultValue as fallback. It listens for preference changes only while at least one property
 * callback is registered, tracked by count.
 */
package net.melretro.widgets.binding

import android.content.SharedPreferences

import androidx.databinding.Observable
import androidx.databinding.ObservableField

import java.util.concurrent.atomic.AtomicInteger

import net.melretro.core.PrefsHelper

class ObservablePreference<T>(
    private val helper: PrefsHelper,
    private val preferenceKey: String,
    private val defaultValue: T
) : ObservableField<T>() {

    private val count = AtomicInteger(0)

    /**
     * Kept in a field so the same instance can be unregistered later; changes to other keys are
     * ignored.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == preferenceKey) {
            helper.loadPrefByType(key, defaultValue)
                .also { set(it) }
        }
    }

    init {
        set(helper.loadPrefByType(preferenceKey, defaultValue))
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        super.addOnPropertyChangedCallback(callback)
        // The first callback starts listening and reloads the value, picking up changes made while
        // nothing listened.
        if (count.incrementAndGet() == 1) {
            helper.sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
            set(helper.loadPrefByType(preferenceKey, defaultValue))
        }
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        super.removeOnPropertyChangedCallback(callback)
        if (count.decrementAndGet() <= 0) {
            helper.sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
            // Clamped back to 0 so extra removals cannot leave the count negative.
            count.set(0)
        }
    }
}
