/*
 * Gives AbstractHelpActivity the layout_ap_widget_simple_help content and records the show-help
 * choice in AppPreferences under the key AP_SIMPLE_PREF.
 */
package net.melretro.wifishortcuts.help

import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.settings.AppPreferences

class APWidgetSimpleHelpActivity : AbstractHelpActivity() {

    override val dialogContentResId = R.layout.layout_ap_widget_simple_help

    override fun showHelpAgain(enable: Boolean) {
        AppPreferences.getInstance().saveShowHelpFor(SHOW_HELP_AP_SIMPLE_PREF_NAME, enable)
    }

    companion object {
        const val SHOW_HELP_AP_SIMPLE_PREF_NAME = "AP_SIMPLE_PREF"
    }
}
