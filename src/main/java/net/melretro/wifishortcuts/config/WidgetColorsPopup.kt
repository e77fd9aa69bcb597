/*
 * Shows a popup for choosing a widget color from a preset grid or a user-kept custom grid, and
 * reports each choice through listener. show() loads the custom colors from AppPreferences into
 * customColors and a parallel tracking list, binds both grids and wires the add, edit and delete
 * buttons, which open WidgetColorsHuePopup to pick a hue. saveCustomColors persists only entries
 * whose Tracker has save set, so tracking and customColors must stay the same length and order.
 * The PopupWindow is built on first use and reused by later show calls.
 */
package net.melretro.wifishortcuts.config

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

import net.melretro.core.setVisible
import net.melretro.widgets.SimpleListAdapter
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.loadPresetColors

class WidgetColorsPopup(
    private val context: Context,
    private val widget: Widget,
    private val titleResId: Int,
    private val showNone: Boolean,
    private val listener: (Int) -> Unit
) {

    private val presetColors = context.loadPresetColors().toList()

    private val inflater by lazy { LayoutInflater.from(context) }
    private val content by lazy { inflater.inflate(R.layout.layout_color_picker_popup, null) }
    private val titleView by lazy { content.findViewById<TextView>(R.id.colorPickerTitle) }
    private val addView by lazy { content.findViewById<ImageView>(R.id.colorPickerAdd) }
    private val editView by lazy { content.findViewById<ImageView>(R.id.colorPickerEdit) }
    private val deleteView by lazy { content.findViewById<ImageView>(R.id.colorPickerDelete) }
    private val colorNone by lazy { content.findViewById<TextView>(R.id.colorPickerNone) }
    private val presetGrid by lazy { content.findViewById<GridView>(R.id.colorGridPreset) }
    private val customGrid by lazy { content.findViewById<GridView>(R.id.colorGridCustom) }
    /**
     * Built on first access only, so the title and the visibility of the none option are set once,
     * when this popup object first shows.
     */
    private val popup: PopupWindow by lazy { lazyBuild() }

    /**
     * Entry i describes customColors[i]; both lists are assigned in initTracking, so show must run
     * before any other method touches them.
     */
    private lateinit var tracking: MutableList<Tracker>
    private lateinit var customColors: MutableList<Int>

    private fun lazyBuild(): PopupWindow {
        titleView.setText(titleResId)
        colorNone.setVisible(showNone)
        return PopupWindow(context).apply {
            contentView = content
            isOutsideTouchable = true
            animationStyle = android.R.style.Animation_Dialog
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.custom_toast_border))
            colorNone.setOnClickListener {
                listener(Color.TRANSPARENT)
                dismiss()
            }
        }
    }

    private fun saveCustomColors() {
        // For customColors [A, B] with trackers [save=true, save=false], only [A] is written back,
        // so an unsaved entry drops out of preferences.
        val list = tracking.mapIndexedNotNull { index, tracker -> customColors[index].takeIf { tracker.save } }
        AppPreferences.getInstance().saveCustomColors(list)
    }

    fun show(anchor: View, activeColorInt: Int): PopupWindow {
        colorNone.isActivated = activeColorInt == Color.TRANSPARENT
        initTracking(activeColorInt)
        presetGrid.adapter = ColorAdapter(activeColorInt, presetColors)
        customGrid.adapter = ColorAdapter(activeColorInt, customColors)
        presetGrid.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            listener(presetColors[position])
            popup.dismiss()
        }
        customGrid.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            tracking[position] = Tracker(true, Int.MIN_VALUE)
            listener(customColors[position])
            saveCustomColors()
            popup.dismiss()
        }
        addView.setOnClickListener {
            popup.dismiss()
            addCustomColor(anchor, activeColorInt)
        }
        // Captured once per show; -1 (active color not in the custom list) disables both edit and
        // delete.
        val indexOf = customColors.indexOf(activeColorInt)
        editView.isEnabled = indexOf >= 0
        editView.setOnClickListener {
            popup.dismiss()
            editCustomColor(anchor, indexOf)
        }
        deleteView.isEnabled = editView.isEnabled
        deleteView.setOnClickListener { deleteCustomColor(activeColorInt) }
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0)
        return popup
    }

    private fun initTracking(activeColorInt: Int) {
        tracking = mutableListOf()
        // The widget's three colors; a custom color matching any of them is tagged with this
        // widget's id.
        val targets = intArrayOf(widget.backgroundColorInt, widget.borderColorInt, widget.foregroundColorInt)
        // Colors that also appear in the presets are dropped, so a color lands in only one grid.
        customColors = AppPreferences.getInstance().loadCustomColors()
            .filter { !presetColors.contains(it) }
            .map { colorInt ->
                // Set widget id if custom color is in use by widget
                val widgetId = if (targets.contains(colorInt)) widget.appWidgetId else Int.MIN_VALUE
                tracking.add(Tracker(true, widgetId))
                colorInt
            }.toMutableList()
        // An active color found in neither list is appended unsaved, so it appears highlighted in
        // the custom grid but is only persisted if the user clicks or edits it.
        if (!presetColors.contains(activeColorInt) && !customColors.contains(activeColorInt)) {
            tracking.add(Tracker(false, widget.appWidgetId))
            customColors.add(activeColorInt)
        }
    }

    private fun addCustomColor(anchor: View, newColorInt: Int) {
        WidgetColorsHuePopup(context, titleResId, false, newColorInt) { accepted, hue ->
            if (accepted && !presetColors.contains(hue) && !customColors.contains(hue)) {
                tracking.add(Tracker(true, Int.MIN_VALUE))
                customColors.add(hue)
                saveCustomColors()
                listener(hue)
            }
        }.show(anchor)
    }

    private fun editCustomColor(anchor: View, index: Int) {
        WidgetColorsHuePopup(context, titleResId, false, customColors[index]) { accepted, hue ->
            if (accepted && !presetColors.contains(hue) && !customColors.contains(hue)) {
                // Editing keeps the entry's position and widget id but forces it to be saved.
                tracking[index].save = true
                customColors[index] = hue
                saveCustomColors()
                listener(hue)
            }
        }.show(anchor)
    }

    private fun deleteCustomColor(activeColorInt: Int) {
        val indexOf = customColors.indexOf(activeColorInt)
        // If the removed color carries this widget's id, a replacement is reported first: the
        // previous custom color, or the first preset when index is 0. Deleting index 2 reports
        // customColors[1].
        if(tracking[indexOf].widgetId == widget.appWidgetId) {
            listener(if(indexOf == 0) presetColors[0] else customColors[indexOf - 1])
        }
        // Both lists are removed at the same index to keep them aligned before saving.
        tracking.removeAt(indexOf)
        customColors.removeAt(indexOf)
        saveCustomColors()
        popup.dismiss()
    }

    private inner class ColorAdapter(
        val activeColorInt: Int,
        colorList: List<Int>
    ) : SimpleListAdapter<Int>(context, R.layout.list_item_color_circle, colorList) {
        override fun bindItem(view: View, position: Int, item: Int) {
            val view = view as ImageView
            // A null item is treated as 0.
            val intValue = getItem(position) ?: 0
            view.isActivated = intValue == activeColorInt
            // White is drawn as a hollow circle instead of a tint.
            if(intValue == Color.WHITE) {
                view.setImageResource(R.drawable.ic_circle_hollow)
            } else {
                view.setColorFilter(intValue)
            }
        }
    }

    /**
     * save decides whether saveCustomColors keeps the color; widgetId is this widget's appWidgetId
     * when the color is in use by it, otherwise Int.MIN_VALUE.
     */
    private class Tracker(var save: Boolean, val widgetId: Int)

}
