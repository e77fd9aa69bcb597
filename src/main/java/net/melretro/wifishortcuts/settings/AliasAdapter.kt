package net.melretro.wifishortcuts.settings

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import net.melretro.core.getColorInt
import net.melretro.widgets.SimpleListAdapter
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Alias

/**
 * Adapter for a list of alias.
 *
 * @property lockSSID ssid to be rendered like a label and be disabled
 */
class AliasAdapter(context: Context, list: List<Alias>, private val lockSSID: String?) :
    SimpleListAdapter<Alias>(context, R.layout.list_item_alias, list) {

    /**
     * Both branches set the underline flag and the text colour, so a view bound earlier to another
     * item keeps no stale style.
     */
    override fun bindItem(view: View, position: Int, item: Alias) {
        val ssidView: TextView = view.findViewById(R.id.aliasSSIDTextView)
        val aliasView: TextView = view.findViewById(R.id.aliasLabelTextView)
        ssidView.text = item.ssid
        aliasView.text = item.label

        if (lockSSID != item.ssid) {
            // mark as button
            aliasView.paintFlags = aliasView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            aliasView.setTextColor(view.context.getColorInt(R.color.colorPrimary))
        } else {
            // mark as label
            aliasView.paintFlags = aliasView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
            aliasView.setTextColor(view.context.getColorInt(R.color.colorTextPrimary))
        }
    }

    /**
     * Disable list items for given [lockSSID].
     */
    override fun isEnabled(position: Int): Boolean {
        // A missing item compares as a null ssid. With a null lockSSID, every item with a non-null
        // ssid stays enabled.
        return getItem(position)?.ssid != lockSSID
    }
}
