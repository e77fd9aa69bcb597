/*
 * An ObservableField that passes the current value to an optional listener after each
 * notifyChange.
 */
package net.melretro.widgets.binding

import androidx.databinding.ObservableField

class WrappedObservableField<T>(initValue: T? = null, var changeListener: ((T?)->Unit)? = null) : ObservableField<T>(initValue) {
     override fun notifyChange() {
        super.notifyChange()
        changeListener?.invoke(get())
    }
}
