/*
 * Configures the access-point widget of type AP_SMALL_2, reusing the large widget's plugins and
 * saving while supplying its own type, help screen, first-run help key and layout.
 */
package net.melretro.wifishortcuts.config

import android.content.Intent

import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.help.APWidgetSmall2HelpActivity
import net.melretro.wifishortcuts.settings.AppPreferences

/**
 * Configuration activity for the second small Access Point widget.
 */
class APWidgetSmall2ConfigActivity : APWidgetLargeConfigActivity() {

    override fun initEntity(): Boolean {
        val init = super.initEntity()
        // Replaces the AP_2X1 that the parent set during its own initEntity.
        widget.type = WIDGET_TYPE
        return init
    }

    override fun showInitialHelp(): Boolean {
        return AppPreferences.getInstance().loadShowHelpFor("AP_SMALL_2_PREF")
    }

    override fun getHelpIntent(fromTitle: Boolean): Intent {
        return Intent(this, APWidgetSmall2HelpActivity::class.java)
    }

    override fun getContentViewResId(): Int {
        // This layout must still hold every view the inherited wireControls looks up.
        return R.layout.layout_ap_widget_small_2_config
    }

    companion object {

        /**
         * The widget type.
         */
        private const val WIDGET_TYPE = "AP_SMALL_2"
    }
}
