/*
 * Shared base for access-point widget configuration screens: it keeps the shortcut being edited,
 * restores it from the saved state or the launch intent, wires an access-point picker and Wi-Fi
 * switches to it, and keeps the Okay button in step with the selection. The same shortcut is
 * returned from getAliasToDisable.
 */
package net.melretro.wifishortcuts.config

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.TextView

import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Alias
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.utils.WifiConnection

/**
 * Activity for configuring an Access Point widget.
 */
abstract class AbstractAPConfigActivity : AbstractConfigActivity() {

    private val LOG = LoggerManager.logFor(AbstractAPConfigActivity::class.java)

    private lateinit var informationTextView: TextView
    private lateinit var wifiWarningTextView: TextView

    /**
     * Empty until restoreState parses a stored one; the plugins get the instance that is current
     * when wireControls runs.
     */
    protected var shortcut: Shortcut = Shortcut()

    private lateinit var accessPointPlugin: AccessPointPlugin
    private lateinit var wifiSwitchesPlugin: WifiSwitchesPlugin

    protected override fun initEntity(): Boolean {
        val init = super.initEntity()
        if (!shortcut.isValid()) {
            LOG.i { "onCreate: new shortcut" }
        } else {
            LOG.i { "onCreate: shortcut=$shortcut" }
        }
        return init
    }

    override fun getAliasToDisable(): Alias? {
        return shortcut
    }

    override fun wireControls(content: View) {
        informationTextView = content.findViewById(R.id.informationTextView)
        wifiWarningTextView = content.findViewById(R.id.wifiWarningTextView)
        // The callback ignores index and added and just re-evaluates Okay for the reported alias.
        accessPointPlugin = AccessPointPlugin(content, shortcut) { alias, index, added -> enableOkay(alias) }
        wifiSwitchesPlugin = WifiSwitchesPlugin(content, shortcut)
    }

    override fun bindViews() {
        val wifiOn = WifiConnection(applicationContext).isEnabled
        if (!wifiOn) {
            wifiWarningTextView.visibility = View.VISIBLE
        } else {
            wifiWarningTextView.visibility = View.GONE
        }
        accessPointPlugin.bindViews()
        wifiSwitchesPlugin.bindViews()
        // Runs after the plugins are bound so the spinner selection it checks is current.
        enableOkay(shortcut)
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        super.restoreState(savedInstanceState)
        // The saved bundle comes first, so the state survives the process; otherwise the
        // EXTRA_SHORTCUT on the activity intent, also one given when starting the activity, is loaded.
        val s = savedInstanceState?.getString("EXTRA_SHORTCUT") ?: this.intent.getStringExtra("EXTRA_SHORTCUT")
        if (s != null) {
            shortcut = Shortcut.parse(s)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written to both the bundle and the intent extra, the two sources restoreState reads.
        outState.putString("EXTRA_SHORTCUT", shortcut.toParsableString())
        this.intent.putExtra("EXTRA_SHORTCUT", shortcut.toParsableString())
    }

    /**
     * An invalid alias disables Okay; a valid one enables it only when the spinner's selected item
     * id is not INVALID_ROW_ID, so an empty spinner keeps it off.
     */
    protected open fun enableOkay(alias: Alias) {
        if (!alias.isValid()) {
            okayButton.isEnabled = false
            return
        }
        // Okay is only enabled once an SSID has been selected
        val selectedSSIDItem = accessPointPlugin.ssidSpinner.selectedItemId
        okayButton.isEnabled = selectedSSIDItem != AdapterView.INVALID_ROW_ID
    }

}
