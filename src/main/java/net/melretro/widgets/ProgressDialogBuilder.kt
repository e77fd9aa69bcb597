package net.melretro.widgets

import android.content.Context
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Displays an indeterminate progress dialog to the user.
 */
class ProgressDialogBuilder {

    companion object {

        /**
         * Shows a non-cancelable progress dialog with the given `msg` and
         * an indeterminate progress bar.
         *
         * @return The progress dialog.
         */
        fun show(context: Context, msg: CharSequence): AlertDialog {
            // Inflated without a parent because the dialog supplies the container through setView.
            val view = LayoutInflater.from(context)
                    .inflate(R.layout.progress_dialog, null)
            val progressBar = view.findViewById<ProgressBar>(android.R.id.progress)
            val messageView = view.findViewById<TextView>(R.id.message)
            // The view is configured before show(), so the dialog never appears with an empty
            // message.
            progressBar.isIndeterminate = true
            messageView.text = msg
            // Not cancelable, so the returned dialog must be dismissed by the caller.
            return AlertDialog.Builder(context)
                    .setView(view)
                    .setCancelable(false)
                    .show()
        }
    }
}
