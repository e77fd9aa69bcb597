// Stand-in for the androidx.databinding runtime (not served): an observable int that notifies its
// callbacks when set to a different value.
package androidx.databinding

open class ObservableInt(private var value: Int = 0) : BaseObservable() {

    fun get(): Int = value

    fun set(value: Int) {
        if (value != this.value) {
            this.value = value
            notifyChange()
        }
    }
}
