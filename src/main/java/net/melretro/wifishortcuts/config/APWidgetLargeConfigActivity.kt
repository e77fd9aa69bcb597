/*
 * Configures an access-point widget stored with type AP_2X1, adding a colors-and-opacity plugin on
 * top of the shared access-point screen and choosing its help screen, first-run help key and
 * layout. The plugin is created in wireControls after the base controls, so bindViews must come
 * after wireControls. On Okay the shortcut is saved before the base handling runs. Subclasses
 * reuse all of this and replace the type, help and sometimes the layout.
 */
package net.melretro.wifishortcuts.config

import android.content.Intent
import android.view.View

import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.help.APWidgetLargeHelpActivity
import net.melretro.wifishortcuts.settings.AppPreferences

/**
 * Configuration activity for the 2x1 Access Point widget.
 */
open class APWidgetLargeConfigActivity : AbstractAPConfigActivity() {

    private lateinit var colorsPlugin: WidgetColorsOpacityPlugin

    public override fun initEntity(): Boolean {
        val init = super.initEntity()
        // Set after the base call so it overrides any type that call assigned; subclasses
        // overwrite it again the same way.
        widget.type = WIDGET_TYPE
        return init
    }

    override fun wireControls(content: View) {
        super.wireControls(content)
        colorsPlugin = WidgetColorsOpacityPlugin(content, widget)
    }

    override fun bindViews() {
        super.bindViews()
        colorsPlugin.bindViews()
    }

    override fun showInitialHelp(): Boolean {
        return AppPreferences.getInstance().loadShowHelpFor("AP2X1_PREF")
    }

    override fun getHelpIntent(fromTitle: Boolean): Intent {
        return Intent(this, APWidgetLargeHelpActivity::class.java)
    }

    override fun saveWidget() {
        AppPreferences.getInstance().saveWidget(appWidgetId, widget)
    }

    override fun onOkay() {
        LOG.i { "onOkay: appWidgetId=$appWidgetId, shortcut=$shortcut" }
        // An invalid shortcut skips both saves, but the base onOkay still runs.
        if (shortcut.isValid()) {
            val pref = AppPreferences.getInstance()
            pref.saveAlias(shortcut.ssid, shortcut.label, false)
            pref.saveShortcut(appWidgetId, shortcut)
        }
        super.onOkay()
    }

    override fun getContentViewResId(): Int {
        return R.layout.layout_ap_widget_config
    }

    companion object {

        /**
         * The widget type.
         */
        private const val WIDGET_TYPE = "AP_2X1"

        private val LOG = LoggerManager.logFor(APWidgetLargeConfigActivity::class.java)

    }


}
