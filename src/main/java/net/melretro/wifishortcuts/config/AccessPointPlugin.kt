/*
 * Adds an SSID spinner to an AliasPlugin. On bindViews it fills the spinner with an
 * AccessPointAdapter built from the filter (by default, access points with hasConfig) and selects
 * the alias's current SSID. Picking an item writes that SSID into the alias. If the label field
 * still holds no user-typed text, the label is replaced with the stored custom label for the new
 * SSID, or reset when there is none.
 */
package net.melretro.wifishortcuts.config

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.AccessPoint
import net.melretro.wifishortcuts.entities.Alias
import net.melretro.wifishortcuts.entities.OnAliasChangedListener
import net.melretro.wifishortcuts.help.BubbleHelper
import net.melretro.wifishortcuts.legacy.Utils
import net.melretro.wifishortcuts.settings.AppPreferences

class AccessPointPlugin(
        parent: View,
        alias: Alias = Alias(),
        val filter: (AccessPoint) -> Boolean = { it.hasConfig },
        aliasChangedListener: OnAliasChangedListener? = null
        ) : AliasPlugin(parent, alias, aliasChangedListener) {

    private val ssidLabel: TextView = parent.findViewById(R.id.ssidSpinnerLabel)
    val ssidSpinner: Spinner = parent.findViewById<Spinner>(R.id.ssidSpinner)!!.apply {
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onSSIDSelected()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    init {
        BubbleHelper.config(ssidLabel, ssidSpinner, R.string.bubbleHelpSsidSpinner)
    }

    // Map from SSID to custom label, read once when the plugin is constructed, so labels saved
    // afterwards are not seen by this instance.
    private var aliases = AppPreferences.getInstance().allAliasLabels

    override fun bindViews() {
        super.bindViews()
        val context: Context = this.ssidSpinner.context
        val adapter = AccessPointAdapter(context, this.filter)
        this.ssidSpinner.adapter = adapter
        setSSIDSelection(alias.ssid)
    }

    private fun setSSIDSelection(ssid: String?) {
        val adapter = this.ssidSpinner.adapter as AccessPointAdapter
        // Linear scan where the first item whose ssid equals the given one wins; if nothing
        // matches, the spinner keeps its default selection.
        for (i in 0 until adapter.count) {
            val ap = adapter.getItem(i)
            if (ap?.ssid == ssid) {
                this.ssidSpinner.setSelection(i)
                break
            }
        }
    }

    private fun onSSIDSelected() {
        val prevSSID = alias.ssid
        val prevSSIDCustomLabel = aliases[prevSSID]
        alias.ssid = (ssidSpinner.selectedItem as AccessPoint).ssid
        val newSSIDCustomLabel = aliases[this.alias.ssid]
        val currentCustomLabel = Utils.nvl(this.aliasLabelEditText.text, "").toString()
        // The label is overwritten only when it looks auto-filled: empty, equal to the previous
        // SSID, or equal to the previous SSID's custom label. For example, switching from "Home"
        // with the field reading "Home" to "Office" with custom label "Work" sets the label to
        // "Work", while a typed "My net" is left alone.
        if (currentCustomLabel.isNullOrEmpty() || (!prevSSID.isNullOrEmpty() && currentCustomLabel == prevSSID) || (!prevSSIDCustomLabel.isNullOrEmpty() && currentCustomLabel == prevSSIDCustomLabel)) {
            if (!newSSIDCustomLabel.isNullOrEmpty()) {
                alias.label = newSSIDCustomLabel
            } else {
                alias.resetLabel()
            }
            // Rebinding through the base plugin pushes the changed label into the views, and it
            // happens only when the label was actually replaced.
            super.bindViews()
        }
    }
}
