/*
 * An ObservableInt that passes the current int value to an optional listener after each
 * notifyChange.
 */
package net.melretro.widgets.binding

import androidx.databinding.ObservableInt

class WrappedObservableInt(initValue: Int = 0, var changeListener: ((Int)->Unit)? = null) : ObservableInt(initValue) {
    override fun notifyChange() {
        super.notifyChange()
        changeListener?.invoke(get())
    }
}
