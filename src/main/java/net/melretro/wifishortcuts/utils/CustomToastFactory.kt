/*
 * Creates short toasts with the custom layout for ToastCompat and places each one according to
 * bounds the caller supplies.
 */
package net.melretro.wifishortcuts.utils

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.legacy.ToastCompat
import net.melretro.wifishortcuts.legacy.Utils

class CustomToastFactory(val sourceBounds: () -> Rect?) : ToastCompat.ToastFactory {

    override fun makeToast(context: Context, text: String): Toast {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.layout_custom_toast, null)
        val textView = view.findViewById<TextView>(R.id.customToastTextView)
        textView.text = text
        val toast = Toast(context)
        toast.view = view
        toast.duration = Toast.LENGTH_SHORT
        // sourceBounds is invoked for each toast, so placement uses the bounds as they are when
        // the toast is made, and these may be null.
        ToastCompat.positionToast(toast, sourceBounds.invoke(), Utils.getStatusBarHeight(context))
        return toast
    }
}
