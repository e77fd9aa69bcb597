/*
 * Configures the list widget by extending the status widget configuration with a list item theme
 * picker and a live preview sample. Choosing an item in the spinner stores its position as the
 * widget's theme and repaints the sample. While the widget-colours theme is chosen, colour and
 * opacity changes from the colours plugin also repaint it. The widget type is forced to LIST_2x2
 * after the inherited entity setup.
 */
package net.melretro.wifishortcuts.config

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.help.BubbleHelper
import net.melretro.wifishortcuts.help.ListWidgetHelpActivity
import net.melretro.wifishortcuts.settings.AppPreferences

/**
 * Activity to configure the List Wi-Fi widget.
 */
class ListWidgetConfigActivity: StatusWidgetConfigActivity() {

    override fun getContentViewResId(): Int =
        R.layout.layout_list_widget_config

    private lateinit var themeSpinner: Spinner
    private lateinit var themeSample: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        LOG.i { "onCreate" }
        super.onCreate(savedInstanceState)
    }

    override fun initEntity(): Boolean {
        // The parent's result is kept and returned unchanged. The type is assigned afterwards, so
        // the list type overrides anything the parent set.
        val init = super.initEntity()
        widget.type = WIDGET_TYPE
        return init
    }

    /**
     * Whether the first-run help appears depends on the preference stored under LIST_PREF.
     */
    override fun showInitialHelp(): Boolean =
        AppPreferences.getInstance().loadShowHelpFor("LIST_PREF")

    override fun getHelpIntent(fromTitle: Boolean): Intent =
        Intent(this, ListWidgetHelpActivity::class.java)

    override fun wireControls(content: View) {
        super.wireControls(content)
        themeSample = content.findViewById(R.id.themeSample)
        themeSpinner = content.findViewById<Spinner>(R.id.themeSpinner).also { spinner ->
            spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(p0: AdapterView<*>?) { }
                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, selected: Int, p3: Long) {
                    // The spinner position is stored as is, so the order of spinner items must
                    // match the Widget theme values.
                    widget.listItemTheme = selected
                    setThemeSample()
                }
            }
        }
        // theme 2 follows the widget colours, so refresh the sample when they change
        colorsPlugin.opacityListener = {
            if (widget.listItemTheme == Widget.THEME_WIDGET) setThemeSample()
        }
        colorsPlugin.colorListener = { _, _ ->
            if (widget.listItemTheme == Widget.THEME_WIDGET) setThemeSample()
        }

        val spinnerLabel: View = content.findViewById(R.id.themeSpinnerLabel)
        BubbleHelper.config(spinnerLabel, themeSpinner, R.string.themeSpinnerHelp, 1)
    }

    override fun bindViews() {
        super.bindViews()
        // Restores the stored theme in the spinner. wireControls must have run first, because
        // themeSpinner is lateinit.
        themeSpinner.setSelection(widget.listItemTheme)
    }


    private fun setThemeSample() {
        // 0: black on white with border, 1: white on black, 2: widget colours
        themeSample.setTextColor(when (widget.listItemTheme) {
            Widget.THEME_DARK -> Color.WHITE
            Widget.THEME_WIDGET -> widget.foregroundColorInt
            else -> Color.BLACK
        })
        themeSample.setBackgroundColor(when (widget.listItemTheme) {
            Widget.THEME_DARK -> Color.BLACK
            // The RGB comes from the background colour, but the alpha comes from backgroundAlpha.
            // For example, red with alpha 128 previews as half-transparent red.
            Widget.THEME_WIDGET -> Color.argb(widget.backgroundAlpha,
                Color.red(widget.backgroundColorInt),
                Color.green(widget.backgroundColorInt),
                Color.blue(widget.backgroundColorInt))
            else -> Color.WHITE
        })
        // This replaces the plain white background set above with the border drawable, so only the
        // light theme shows a border.
        if (widget.listItemTheme == Widget.THEME_LIGHT) {
            themeSample.setBackgroundResource(R.drawable.border_rectangular)
        }
    }

    companion object {
        private val LOG = LoggerManager.logFor(ListWidgetConfigActivity::class.java)

        /**
         * Assigned to the widget in initEntity.
         */
        private const val WIDGET_TYPE = "LIST_2x2"
    }
}
