/*
 * Wires two switches in a parent view to the turnOffFirst and turnWifiOff flags of a Shortcut,
 * editing that Shortcut in place. Each click flips its flag and redraws both description texts,
 * which pick one of two strings and take the accent color when the flag is true. The init block
 * only attaches click listeners and help bubbles, so bindViews must run before the switches and
 * texts show the shortcut's values.
 */
package net.melretro.wifishortcuts.config

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import net.melretro.core.getColorInt
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.help.BubbleHelper

class WifiSwitchesPlugin(parent: View, val shortcut: Shortcut) {

    private val offFirstLabel = parent.findViewById<View>(R.id.ifConnectingSwitchLabel)
    private val wifiOffFirstSwitch = parent.findViewById<SwitchCompat>(R.id.ifConnectingSwitch)
    private val wifiOffFirstSwitchText = parent.findViewById<TextView>(R.id.ifConnectingSwitchText)

    private val offLabel = parent.findViewById<View>(R.id.ifConnectedSwitchLabel)
    private val ifConnectedSwitch = parent.findViewById<SwitchCompat>(R.id.ifConnectedSwitch)
    private var ifConnectedSwitchText = parent.findViewById<TextView>(R.id.ifConnectedSwitchText)


    init {
        wifiOffFirstSwitch.setOnClickListener {
            // Flips the stored flag instead of reading isChecked, so flag and switch agree only
            // once bindViews has set the checked state from the shortcut.
            shortcut.turnOffFirst = !shortcut.turnOffFirst
            bindSwitchText()
        }
        BubbleHelper.config(offFirstLabel, wifiOffFirstSwitch, R.string.bubbleHelpOffFirstLabel)

        ifConnectedSwitch.setOnClickListener {
            shortcut.turnWifiOff = !shortcut.turnWifiOff
            bindSwitchText()
        }
        BubbleHelper.config(offLabel, ifConnectedSwitch, R.string.bubbleHelpTurnOffLabel)
    }


    /**
     * Redraws both texts, not just the one clicked, from the current flags.
     */
    private fun bindSwitchText(){
        val context = wifiOffFirstSwitchText.context
        wifiOffFirstSwitchText.setText(when {
            shortcut.turnOffFirst -> R.string.wifiOffFirstTrue
            else -> R.string.wifiOffFirstFalse
        })
        wifiOffFirstSwitchText.setTextColor(
                context.getColorInt(if (shortcut.turnOffFirst) R.color.colorAccent else R.color.colorTextPrimary))

        ifConnectedSwitchText.setText(
                when {
                    shortcut.turnWifiOff -> R.string.turnWifiOff
                    else -> R.string.doNothing
                })
        ifConnectedSwitchText.setTextColor(
                context.getColorInt(if (shortcut.turnWifiOff) R.color.colorAccent else R.color.colorTextPrimary))
    }

    fun bindViews(){
        wifiOffFirstSwitch.isChecked = shortcut.turnOffFirst
        ifConnectedSwitch.isChecked = shortcut.turnWifiOff

        bindSwitchText()
    }


}
