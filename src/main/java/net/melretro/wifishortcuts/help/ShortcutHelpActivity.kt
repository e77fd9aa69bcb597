/*
 * Help dialog activity for shortcuts that supplies its layout to AbstractHelpActivity and stores
 * the show-again choice in AppPreferences under the SHORTCUT_PREF key.
 */
package net.melretro.wifishortcuts.help

import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.settings.AppPreferences

class ShortcutHelpActivity : AbstractHelpActivity() {

    companion object {
        const val SHOW_HELP_SHORTCUT_PREF_NAME = "SHORTCUT_PREF"
    }

    override val dialogContentResId: Int = R.layout.layout_shortcut_help

    override fun showHelpAgain(enable: Boolean) {
        AppPreferences.getInstance().saveShowHelpFor(SHOW_HELP_SHORTCUT_PREF_NAME, enable)
    }
}
