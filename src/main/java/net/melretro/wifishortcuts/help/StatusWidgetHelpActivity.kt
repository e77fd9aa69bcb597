/*
 * Help dialog activity for the small status widget that supplies its layout to
 * AbstractHelpActivity and saves the show-again choice under the STATUS_PREF key.
 */
package net.melretro.wifishortcuts.help

import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.settings.AppPreferences

class StatusWidgetHelpActivity : AbstractHelpActivity() {

    companion object {
        const val SHOW_HELP_STATUS_PREF_NAME = "STATUS_PREF"
    }

    override val dialogContentResId: Int = R.layout.layout_status_widget_small_help

    override fun showHelpAgain(enable: Boolean) {
        AppPreferences.getInstance().saveShowHelpFor(SHOW_HELP_STATUS_PREF_NAME, enable)
    }
}
