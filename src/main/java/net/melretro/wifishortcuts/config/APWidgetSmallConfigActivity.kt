/*
 * Configures the access-point widget of type AP_1X1, reusing the large widget's layout, plugins
 * and saving and changing only the type, help screen and first-run help key.
 */
package net.melretro.wifishortcuts.config

import android.content.Intent

import net.melretro.wifishortcuts.help.APWidgetSmall1HelpActivity
import net.melretro.wifishortcuts.settings.AppPreferences

/**
 * Configuration activity for the small Access Point widget.
 */
class APWidgetSmallConfigActivity : APWidgetLargeConfigActivity() {

    override fun initEntity(): Boolean {
        val init = super.initEntity()
        // Overrides the AP_2X1 that the parent's initEntity has just set.
        widget.type = WIDGET_TYPE
        return init
    }

    override fun showInitialHelp(): Boolean {
        return AppPreferences.getInstance().loadShowHelpFor("AP1X1_PREF")
    }

    override fun getHelpIntent(fromTitle: Boolean): Intent {
        return Intent(this, APWidgetSmall1HelpActivity::class.java)
    }

    companion object {

        /**
         * The widget type.
         */
        private const val WIDGET_TYPE = "AP_1X1"
    }
}
