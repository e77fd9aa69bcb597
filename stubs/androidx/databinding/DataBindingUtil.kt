// Stand-in for the androidx.databinding runtime (not served): inflates a layout and wraps its root
// in a plain ViewDataBinding.
package androidx.databinding

import android.view.LayoutInflater
import android.view.ViewGroup

object DataBindingUtil {

    @JvmStatic
    fun <T : ViewDataBinding> inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): T {
        val view = inflater.inflate(layoutId, parent, attachToParent)
        // When attached, inflate returns the parent, whose last child is the new root.
        val root = if (attachToParent && parent != null) parent.getChildAt(parent.childCount - 1) else view
        @Suppress("UNCHECKED_CAST")
        return ViewDataBinding(root) as T
    }
}
