/*
 * Configures a 1x1 status widget tied to the SSID of the Wi-Fi network the device is currently
 * linked to, as a subclass of AbstractConfigActivity that fills in its hooks. initEntity sets the
 * widget type and builds an Alias from the live connection. wireControls finds the views and
 * plugins, and bindViews then copies widget and alias state into them, so wireControls must run
 * first or the lateinit fields throw. Listeners write straight into the shared widget object, and
 * saveWidget persists that object and then the alias.
 */
package net.melretro.wifishortcuts.config

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import net.melretro.core.getColorInt
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Alias
import net.melretro.wifishortcuts.entities.OnAliasChangedListener
import net.melretro.wifishortcuts.help.BubbleHelper
import net.melretro.wifishortcuts.help.StatusWidgetHelpActivity
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.WifiConnection

open class StatusWidgetConfigActivity : AbstractConfigActivity() {

    protected lateinit var alias: Alias
    protected lateinit var colorsPlugin: WidgetColorsOpacityPlugin

    private lateinit var aliasPlugin: AliasPlugin
    private lateinit var ssidNameTextView: TextView
    private lateinit var wifiWarningTextView: TextView
    private lateinit var pickerFilterSpinner: Spinner
    private lateinit var pickerFilterLabel: TextView
    private lateinit var wifiOffFirstSwitch: SwitchCompat
    private lateinit var wifiOffFirstSwitchText: TextView
    private lateinit var offFirstLabel: TextView

    override fun initEntity(): Boolean {
        val init = super.initEntity()
        // The type is set whatever the base initEntity returned; the log line below is the only
        // thing gated on init.
        widget.type = WIDGET_TYPE
        // The !! requires the current link to report an SSID, so a null SSID throws here before
        // any views exist.
        alias = Alias(WifiConnection(this).linkInfo.ssid!!)
        if (init) LOG.i { "onCreate: appWidgetId=$appWidgetId, isNew=$isNewWidget" }
        return init
    }

    override fun getAliasToDisable() = alias

    override fun wireControls(content: View) {
        aliasPlugin = AliasPlugin(content, alias, object : OnAliasChangedListener {
            override fun onAliasChanged(alias: Alias, position: Int, fromDropdown: Boolean) {
                enableOkay(alias)
            }
        })

        colorsPlugin = WidgetColorsOpacityPlugin(content, widget)

        ssidNameTextView = content.findViewById(R.id.ssidNameTextView)
        wifiWarningTextView = content.findViewById(R.id.wifiWarningTextView)

        pickerFilterSpinner = content.findViewById(R.id.pickerFlagsSpinner)
        pickerFilterSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The spinner position is stored as filterIndex, and bindViews restores it with
            // setSelection, so saved indices only make sense while the spinner entries keep their
            // order.
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) { widget.filterIndex = position }
            override fun onNothingSelected(p0: AdapterView<*>?) { }
        }

        pickerFilterLabel = content.findViewById(R.id.pickerFlagsLabel)
        BubbleHelper.config(
            pickerFilterLabel, pickerFilterSpinner, R.string.pickerFilterHelp, 1)

        offFirstLabel = content.findViewById(R.id.ifConnectingSwitchLabel)
        wifiOffFirstSwitch = content.findViewById(R.id.ifConnectingSwitch)
        wifiOffFirstSwitchText = content.findViewById(R.id.ifConnectingSwitchText)
        wifiOffFirstSwitch.setOnClickListener {
            // This flips the stored flag instead of reading isChecked, so it stays correct only
            // while the switch starts in sync with the widget, which bindViews ensures by setting
            // isChecked first.
            widget.wifiOffFirst = !widget.wifiOffFirst
            bindSwitchText()
        }
        BubbleHelper.config(offFirstLabel, wifiOffFirstSwitch, R.string.bubbleHelpOffFirstLabel)

        offFirstLabel.setPadding(0, 0, 0, 0)
        offFirstLabel.text = getText(R.string.ifConnectingLabel2)
    }

    override fun bindViews() {
        aliasPlugin.bindViews()
        colorsPlugin.bindViews()

        val connection = WifiConnection(applicationContext)
        // The warning is visible only while Wi-Fi is disabled; with Wi-Fi on it is removed from
        // layout with GONE.
        wifiWarningTextView.visibility = if (connection.isEnabled) View.GONE else View.VISIBLE
        ssidNameTextView.text = alias.ssid
        ssidNameTextView.setTextColor(Color.BLACK)
        pickerFilterSpinner.setSelection(widget.filterIndex)

        wifiOffFirstSwitch.isChecked = widget.wifiOffFirst
        bindSwitchText()

        enableOkay(alias)
    }

    /**
     * Text and color both follow widget.wifiOffFirst, using the accent color when it is true and
     * the primary text color when it is false.
     */
    private fun bindSwitchText() {
        val context = wifiOffFirstSwitchText.context
        wifiOffFirstSwitchText.setText(
            if (widget.wifiOffFirst) R.string.wifiOffFirstTrue else R.string.wifiOffFirstFalse)
        wifiOffFirstSwitchText.setTextColor(
            context.getColorInt(
                if (widget.wifiOffFirst) R.color.colorAccent else R.color.colorTextPrimary))
    }

    override fun showInitialHelp(): Boolean {
        // Whether help opens on entry depends on the preference stored under the "STATUS_PREF"
        // key.
        return AppPreferences.instance.loadShowHelpFor("STATUS_PREF")
    }

    /**
     * fromTitle is ignored, so every entry point opens the same help screen.
     */
    override fun getHelpIntent(fromTitle: Boolean): Intent {
        return Intent(this, StatusWidgetHelpActivity::class.java)
    }

    override fun saveWidget() {
        val prefs = AppPreferences.instance
        prefs.saveWidget(appWidgetId, widget)
        // An invalid alias is not saved; a valid one is saved even when its label matches the SSID.
        if (alias.isValid()) prefs.saveAlias(alias, removeIfMatch = false)
    }

    override fun onOkay() {
        super.onOkay()
        LOG.i { "onOkay: appWidgetId=$appWidgetId, isNew=$isNewWidget" }
    }

    /**
     * Here the button is enabled for any alias, including an invalid one; subclasses may override
     * this to add checks, and it runs both on alias changes and at the end of bindViews.
     */
    protected open fun enableOkay(alias: Alias) {
        okayButton.isEnabled = true
    }

    override fun getContentViewResId(): Int =
        R.layout.layout_status_widget_config

    companion object {
        private val LOG = LoggerManager.logFor(StatusWidgetConfigActivity::class.java)

        /**
         * Written into widget.type by initEntity for every widget this activity configures.
         */
        private const val WIDGET_TYPE = "STATUS_1X1"
    }
}
