/*
 * Lists saved widgets, one row each, labelled with the widget provider's label and prefixed by the
 * linked shortcut's display value when there is one. The row whose appWidgetId equals lockWidgetId
 * is shown disabled. isEnabled both blocks clicks on that row and picks its text colour in
 * bindItem.
 */
package net.melretro.wifishortcuts.settings

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

import net.melretro.core.getColorInt
import net.melretro.widgets.SimpleListAdapter
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.ShortcutWidget

class WidgetAdapter(context: Context, list: List<ShortcutWidget>, private val lockWidgetId: Int?) : SimpleListAdapter<ShortcutWidget>(context, R.layout.list_item_widget, list) {

	private val context: Context
	private val appWidgetManager: AppWidgetManager

	init {
		this.context = context
		this.appWidgetManager = AppWidgetManager.getInstance(context.applicationContext)
	}

	override fun bindItem(row: View, position: Int, item: ShortcutWidget) {
		val appWidgetInfo = appWidgetManager.getAppWidgetInfo(item.widget.appWidgetId)
		val widgetName = appWidgetInfo.loadLabel(context.packageManager).toString()

		var ssidText = widgetName
		val shortcut = item.shortcut
		if (shortcut != null) {
			// For example, shortcut display value "Home" and widget label "Toggle" give "Home
			// [Toggle]"; with no shortcut the row shows just "Toggle".
			ssidText = shortcut.displayValue() + " [" + widgetName + "]"
		}

		val ssidTextView = row.findViewById<TextView>(R.id.ssidTextView)
		ssidTextView.text = ssidText
		// Selectable rows use plain gray, and the locked row uses the colorDisabled resource.
		val color = if (isEnabled(position)) Color.GRAY else context.getColorInt(R.color.colorDisabled)
		ssidTextView.setTextColor(color)
	}

	// The widget that opened this list cannot be selected
	override fun isEnabled(position: Int): Boolean {
		val item = getItem(position)
		// A null item compares as null, so it is disabled only when lockWidgetId is also null.
		return item?.widget?.appWidgetId != lockWidgetId
	}

}
