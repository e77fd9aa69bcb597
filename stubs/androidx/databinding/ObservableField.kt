// Stand-in for the androidx.databinding runtime (not served): an observable value that notifies
// its callbacks when set to a different value.
package androidx.databinding

open class ObservableField<T>(private var value: T? = null) : BaseObservable() {

    fun get(): T? = value

    fun set(value: T?) {
        if (value != this.value) {
            this.value = value
            notifyChange()
        }
    }
}
