/*
 * Configures the access-point widget of type AP_SIMPLE, reusing the large widget's plugins, layout
 * and saving and changing only the type, help screen and first-run help key.
 */
package net.melretro.wifishortcuts.config

import android.content.Intent

import net.melretro.wifishortcuts.help.APWidgetSimpleHelpActivity
import net.melretro.wifishortcuts.settings.AppPreferences

/**
 * Configuration activity for the AP_Simple widget.
 */
class APWidgetSimpleConfigActivity : APWidgetLargeConfigActivity() {

    override fun initEntity(): Boolean {
        val init = super.initEntity()
        // The parent has just set AP_2X1; this replaces it, so the last override wins.
        widget.type = WIDGET_TYPE
        return init
    }

    override fun showInitialHelp(): Boolean {
        return AppPreferences.getInstance().loadShowHelpFor("AP_SIMPLE_PREF")
    }

    override fun getHelpIntent(fromTitle: Boolean): Intent {
        return Intent(this, APWidgetSimpleHelpActivity::class.java)
    }

    companion object {
        /**
         * The widget type.
         */
        private const val WIDGET_TYPE = "AP_SIMPLE"
    }
}
