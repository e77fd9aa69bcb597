/*
 * Gives AbstractHelpActivity the layout_ap_widget_small_1_help content and records the show-help
 * choice in AppPreferences under the key AP1X1_PREF.
 */
package net.melretro.wifishortcuts.help

import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.settings.AppPreferences

class APWidgetSmall1HelpActivity : AbstractHelpActivity() {

    override val dialogContentResId: Int =
        R.layout.layout_ap_widget_small_1_help

    override fun showHelpAgain(enable: Boolean) {
        AppPreferences.getInstance().saveShowHelpFor(SHOW_HELP_AP_SMALL_1_PREF_NAME, enable)
    }

    companion object {
        const val SHOW_HELP_AP_SMALL_1_PREF_NAME = "AP1X1_PREF"
    }
}
