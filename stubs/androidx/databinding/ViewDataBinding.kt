// Stand-in for the androidx.databinding runtime (not served). No binding classes are generated
// here, so a binding holds its root view and the variables set on it; layout expressions are not
// evaluated.
package androidx.databinding

import android.view.View

open class ViewDataBinding(val root: View) {

    val variables = HashMap<Int, Any?>()

    /** Keeps the value; returns false because no generated layout expression can take it. */
    open fun setVariable(variableId: Int, value: Any?): Boolean {
        variables[variableId] = value
        return false
    }

    /** Nothing is pending without generated bindings. */
    open fun executePendingBindings() {}
}
