/*
 * Binds an alias label field and a reset icon inside the given parent view to an Alias. A valid
 * alias first takes any stored label, and each later edit is written back into it and passed to
 * the optional listener. The constructor wires the views and the reset click. bindViews must be
 * called afterwards to load the label and start watching edits.
 */
package net.melretro.wifishortcuts.config

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.core.content.ContextCompat

import net.melretro.widgets.DelegateInputFilter
import net.melretro.widgets.setInputFilter
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Alias
import net.melretro.wifishortcuts.entities.OnAliasChangedListener
import net.melretro.wifishortcuts.help.BubbleHelper
import net.melretro.wifishortcuts.settings.AppPreferences

/**
 * Activity plugin to control the alias settings for a Wi-Fi SSID.
 */
open class AliasPlugin(
    protected val parent: View,
    var alias: Alias = Alias(),
    val aliasChangedListener: OnAliasChangedListener? = null) {

    protected val aliasLabelEditText: EditText
        = parent.findViewById(R.id.aliasLabelEditText)

    private val aliasResetView: ImageView
            = parent.findViewById(R.id.aliasResetView)

    /**
     * Only shows or hides the reset icon. The icon's enabled state and tint are set separately by
     * enableReset.
     */
    var resetEnabled: Boolean = true
        set(value) {
            field = value
            aliasResetView.visibility = if (value) View.VISIBLE else View.GONE
        }

    init {
        aliasLabelEditText.setInputFilter(DelegateInputFilter())
        // Set up the help bubble
        BubbleHelper.config(
            parent.findViewById(R.id.aliasLabelEditTextLabel),
            aliasLabelEditText,
            R.string.bubbleHelpAliasLabel)

        // Puts the SSID back as the label text. Once bindViews has added its watcher, this also
        // updates alias.label and notifies the listener.
        aliasResetView.setOnClickListener {
            aliasLabelEditText.setText(alias.ssid)
        }
    }
    
    open fun bindViews() {
        parent.setFocusable(true)
        parent.setFocusableInTouchMode(true)
        // ===== Label ===== //
        // does it make sense to allow alias config?
        val prefs = AppPreferences.getInstance()
        if (alias.isValid()) {
            // A stored label for this SSID replaces the alias's current label. Without one, the
            // existing label is kept.
            prefs.loadAliasLabel(alias.ssid)?.let {
                alias.label = it
            }
            // The text is set before the watcher is added, so loading the label does not notify
            // the listener.
            aliasLabelEditText.setText(alias.label)
            aliasLabelEditText.setEnabled(true)
        } else {
            aliasLabelEditText.setEnabled(false)
        }
        aliasLabelEditText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) { }
            override fun onTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) { }
            override fun afterTextChanged(v: Editable) {
                val text: String = v.toString()
                alias.label = text
                // Each keystroke sends the whole alias with 0 and false.
                aliasChangedListener?.onAliasChanged(alias, 0, false)
                enableReset()
            }
        })
        if (resetEnabled) {
            enableReset()
        }
    }

    private fun enableReset() {
        // The reset icon is tinted with the accent colour and enabled only while
        // alias.isLabelSame() is false. Otherwise it is greyed out and disabled.
        val enableReset: Boolean = !alias.isLabelSame()
        val color = if (enableReset) {
            ContextCompat.getColor(aliasResetView.context, R.color.colorAccent)
        } else {
            ContextCompat.getColor(aliasResetView.context, R.color.colorDisabled)
        }
        aliasResetView.setEnabled(enableReset)
        aliasResetView.setColorFilter(color)
    }
}
