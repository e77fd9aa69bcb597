/*
 * Help dialog activity for the list widget: it gives AbstractHelpActivity its layout, makes the
 * listWidgetHelpItems view open AliasListActivity when tapped, and stores the show-again choice in
 * AppPreferences under the LIST_PREF key.
 */
package net.melretro.wifishortcuts.help

import android.view.View
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.settings.AliasListActivity
import net.melretro.wifishortcuts.settings.AppPreferences

class ListWidgetHelpActivity : AbstractHelpActivity() {

    companion object {
        const val SHOW_HELP_LIST_PREF_NAME = "LIST_PREF"
    }

    override val dialogContentResId: Int = R.layout.layout_list_widget_help

    override fun onDialogViewInflated(view: View) {
        view.findViewById<View>(R.id.listWidgetHelpItems).setOnClickListener {
            startActivity(AliasListActivity.createIntent(it.context, null))
        }

    }

    override fun showHelpAgain(enable: Boolean) {
        AppPreferences.getInstance().saveShowHelpFor(SHOW_HELP_LIST_PREF_NAME, enable)
    }
}
