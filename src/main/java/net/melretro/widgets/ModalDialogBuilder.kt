/*
 * Collects dialog settings on an AlertDialog.Builder and builds an AlertDialog whose button
 * handlers receive the dialog and decide for themselves whether to close it. Each set*Button call
 * registers the button with a null builder listener and stores the lambda. create attaches the
 * stored lambdas in an OnShowListener, because the buttons can only be fetched once the dialog is
 * shown. Every setter returns this for chaining, and canceledOnTouchOutside is kept here and
 * applied to the created dialog.
 */
package net.melretro.widgets

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog

class ModalDialogBuilder
constructor(
    context: Context
) {

    private val builder = AlertDialog.Builder(context)

    // Following are filled after invoking corresponding set*Button() call
    internal var positiveListener: ((dialog: DialogInterface) -> Unit)? = null
    internal var negativeListener: ((dialog: DialogInterface) -> Unit)? = null
    internal var neutralListener: ((dialog: DialogInterface) -> Unit)? = null

    // AlertDialog.Builder has no such setter, so the value is held here until create applies it to
    // the built dialog.
    private var canceledOnTouchOutside: Boolean = true

    // Runs action on the wrapped builder for options this class has no method for, returning this
    // for chaining.
    fun dialogBuilder(
        action: AlertDialog.Builder.() -> Unit
    ): ModalDialogBuilder {

        builder.action()
        return this
    }

    fun setTitle(titleId: Int): ModalDialogBuilder {

        builder.setTitle(titleId)
        return this
    }

    fun setTitle(title: String): ModalDialogBuilder {

        builder.setTitle(title)
        return this
    }

    fun setCustomTitle(customTitleView: View): ModalDialogBuilder {

        builder.setCustomTitle(customTitleView)
        return this
    }

    fun setMessage(messageId: Int): ModalDialogBuilder {

        builder.setMessage(messageId)
        return this
    }

    fun setMessage(message: CharSequence): ModalDialogBuilder {

        builder.setMessage(message)
        return this
    }

    fun setView(view: View): ModalDialogBuilder {

        builder.setView(view)
        return this
    }

    fun setCancelable(cancelable: Boolean): ModalDialogBuilder {

        builder.setCancelable(cancelable)
        return this
    }

    fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean): ModalDialogBuilder {

        this.canceledOnTouchOutside = canceledOnTouchOutside
        return this
    }

    fun useOkayButton(onOkay: (dialog: DialogInterface) -> Unit): ModalDialogBuilder {

        return setPositiveButton(android.R.string.ok, onOkay)
    }

    fun setPositiveButton(
        textId: Int,
        onyes: (dialog: DialogInterface) -> Unit
    ): ModalDialogBuilder {

        // The null listener still makes the builder show the button; the stored lambda takes over
        // its click handling in create, and a later call overwrites the earlier lambda.
        builder.setPositiveButton(textId, null)
        positiveListener = onyes
        return this
    }

    fun useCancelButton(): ModalDialogBuilder {

        // The default handler only dismisses, since a replaced button handler no longer closes the
        // dialog by itself.
        return useCancelButton() {
            it.dismiss()
        }
    }

    fun useCancelButton(
        onCancel: (dialog: DialogInterface) -> Unit
    ): ModalDialogBuilder {

        return setNegativeButton(android.R.string.cancel, onCancel)
    }

    fun setNegativeButton(
        textId: Int,
        onno: (dialog: DialogInterface) -> Unit
    ): ModalDialogBuilder {

        builder.setNegativeButton(textId, null)
        negativeListener = onno
        return this
    }

    fun setNeutralButton(
        textId: Int,
        onNeutral: (dialog: DialogInterface) -> Unit
    ): ModalDialogBuilder {

        builder.setNeutralButton(textId, null)
        neutralListener = onNeutral
        return this
    }

    fun create(): AlertDialog {

        val lDialog: AlertDialog = builder.create()
        lDialog.setCanceledOnTouchOutside(canceledOnTouchOutside)

        lDialog.setOnShowListener { di ->
            val lADialog = di as AlertDialog

            // Only buttons with a listener get their click handling replaced
            if (positiveListener != null) {
                // Replacing the button's click listener bypasses AlertDialog's own handler, which
                // would dismiss the dialog after the click, so the dialog stays open until the
                // lambda dismisses it.
                lADialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    positiveListener!!.invoke(lADialog)
                }
            }

            if (negativeListener != null) {
                lADialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                    negativeListener!!.invoke(lADialog)
                }
            }

            if (neutralListener != null) {
                lADialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    neutralListener!!.invoke(lADialog)
                }
            }
        }
        return lDialog
    }
}
