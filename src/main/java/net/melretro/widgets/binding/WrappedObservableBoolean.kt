/*
 * A boolean observable that also passes its current value to an optional listener after every
 * change notification.
 */
package net.melretro.widgets.binding

import androidx.databinding.ObservableBoolean

class WrappedObservableBoolean(
    initValue: Boolean = false,
    private var changeListener: ((Boolean) -> Unit)? = null
) : ObservableBoolean(initValue) {
    override fun notifyChange() {
        super.notifyChange()
        changeListener?.invoke(get())
    }
}
