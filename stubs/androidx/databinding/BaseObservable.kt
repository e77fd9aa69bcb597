// Stand-in for the androidx.databinding runtime, which Maven Central does not serve in a usable
// form: BaseObservable on databinding-common's Observable and CallbackRegistry.
package androidx.databinding

open class BaseObservable : Observable {

    private val callbacks = CallbackRegistry<Observable.OnPropertyChangedCallback, Observable, Void?>(
        object : CallbackRegistry.NotifierCallback<Observable.OnPropertyChangedCallback, Observable, Void?>() {
            override fun onNotifyCallback(callback: Observable.OnPropertyChangedCallback, sender: Observable, arg: Int, unused: Void?) =
                callback.onPropertyChanged(sender, arg)
        })

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) = callbacks.add(callback)

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) = callbacks.remove(callback)

    /** Tells every callback that all properties changed (property id 0). */
    open fun notifyChange() = callbacks.notifyCallbacks(this, 0, null)
}
