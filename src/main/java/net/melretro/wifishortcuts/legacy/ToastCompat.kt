/*
 * Builds and shows short toasts, by default through Toast.makeText with LENGTH_SHORT or through a
 * caller-supplied factory. Display is posted to the context's main looper, so callers may be on
 * any thread, and the toast appears later rather than during the call.
 */
package net.melretro.wifishortcuts.legacy

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.view.Gravity
import android.widget.Toast

object ToastCompat {
    val defaultToastFactory: ToastFactory = object : ToastFactory {
        public override fun makeToast(context: Context, text: String): Toast {
            return Toast.makeText(context, text, Toast.LENGTH_SHORT)
        }
    }

    fun positionToast(toast: Toast, sourceBounds: Rect?, yOffset: Int): Toast {
        if (null != sourceBounds) {
            val toastTarget = Rect(sourceBounds)
            // Moving the rectangle by half its size puts left/top at the source's center; bounds
            // (100,200,140,240) give x 120 and y 220 minus yOffset.
            toastTarget.offset(toastTarget.width() / 2, toastTarget.height() / 2)
            // With a null sourceBounds the toast keeps its default placement.
            toast.setGravity(Gravity.START or Gravity.TOP, toastTarget.left, toastTarget.top - yOffset)
        }

        return toast
    }

    fun showToast(context: Context, resId: Int) {
        val text = context.getString(resId)
        showToast(context, text)
    }

    fun showToast(context: Context, resId: Int, factory: ToastFactory = defaultToastFactory) {
        val handler = Handler(context.mainLooper)
        handler.post({
            // The string is looked up inside the posted task, on the main thread.
            val text = context.getString(resId)
            factory.makeToast(context, text).show()
        })
    }


    fun showToast(context: Context, text: String, factory: ToastFactory = defaultToastFactory) {
        val handler = Handler(context.mainLooper)
        handler.post { factory.makeToast(context, text).show() }
    }


    //region - Public interfaces and helper classes -

    /**
     * Defines a helper that is used to create a Toast instance.
     */
    interface ToastFactory {
        fun makeToast(context: Context, text: String): Toast
    }

    //endregion Public interfaces and helper classes
}
