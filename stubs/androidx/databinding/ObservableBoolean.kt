// Stand-in for the androidx.databinding runtime (not served): an observable boolean that notifies
// its callbacks when set to a different value.
package androidx.databinding

open class ObservableBoolean(private var value: Boolean = false) : BaseObservable() {

    fun get(): Boolean = value

    fun set(value: Boolean) {
        if (value != this.value) {
            this.value = value
            notifyChange()
        }
    }
}
