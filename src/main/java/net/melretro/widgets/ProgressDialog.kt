package net.melretro.widgets

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * A simple progress dialog for presenting a progress bar and message to
 * the user.
 */
class ProgressDialog(context: Context, message: CharSequence = "") : AlertDialog(context) {

    /**
     * Holds the message until onCreate builds the view, and lets onCreate apply a message set
     * before the dialog was first shown.
     */
    private var message = message
    private var messageView: TextView? = null
    private lateinit var progressBar: ProgressBar

    /**
     * Creates a dialog with the message from the `messageResId` string resource
     * displayed to the user.
     */
    constructor(context: Context, @StringRes messageResId: Int)
    : this(context, context.getText(messageResId))

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view is set before super.onCreate installs the alert content, or it is not shown.
        with(LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)) {
            progressBar = findViewById(android.R.id.progress)
            messageView = findViewById(R.id.message)
            setView(this)
        }
        super.onCreate(savedInstanceState)
        // Applies the message stored by the constructor or by an earlier setMessage call.
        messageView?.text = message
        progressBar.isIndeterminate = true
        // The user cannot dismiss it with back or an outside tap, so the caller must keep the
        // dialog and dismiss it.
        setCancelable(false)
    }

    override fun setMessage(msg: CharSequence) {
        message = msg
        // messageView is null until onCreate runs, so an earlier call only stores the message for
        // onCreate to display.
        messageView?.text = msg
    }

    fun setMessage(msgRes: Int) {
        setMessage(context.getString(msgRes))
    }

    companion object {

        /**
         * Shows a progress dialog with the given `message` and an
         * indeterminate progress bar.
         *
         * @return The progress dialog.
         */
        fun show(context: Context, message: CharSequence): ProgressDialog {
            // show() runs onCreate the first time, which inflates the layout and applies the
            // message.
            return ProgressDialog(context, message).apply {
                show()
            }
        }

        /**
         * Shows a progress dialog with the given `messageResId`
         * string resource and an indeterminate progress bar.
         *
         * @return The progress dialog.
         */
        fun show(context: Context, @StringRes messageResId: Int): ProgressDialog {
            return ProgressDialog(context, messageResId).apply {
                show()
            }
        }
    }
}
