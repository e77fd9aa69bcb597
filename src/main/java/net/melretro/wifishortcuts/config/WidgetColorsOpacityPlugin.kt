/*
 * Adds an opacity seek bar to the base widget-colors plugin. bindViews loads the widget's stored
 * backgroundAlpha into the bar. Drags by the user then apply the value to the sample image and to
 * the widget, and pass it to opacityListener, which by default does nothing.
 */
package net.melretro.wifishortcuts.config

import android.view.View
import android.widget.SeekBar

import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Widget

/**
 * Opacity picker plugin
 *
 * @property opacitySeekBar SeekBar
 */
open class WidgetColorsOpacityPlugin(parent: View, widget: Widget, var opacityListener: (Int) -> Unit = {}):
        WidgetColorsPlugin(parent, widget) {

    private val opacitySeekBar = parent.findViewById<SeekBar>(R.id.opacitySeekBar)

    /** Seek bar drag listener */
    init  {
        opacitySeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, isuser: Boolean) {
                // Only drags by the user count, so setting progress in bindViews does not feed
                // back into the widget or the listener.
                if (isuser){
                    onOpacityChanged(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    override fun bindViews() {
        super.bindViews()
        opacitySeekBar.progress = widget.backgroundAlpha
    }

    /**
     * Opacity change
     * @param alpha Int [0-255]
     */
    private fun onOpacityChanged(alpha: Int) {
        // The progress value is used unchanged for the preview alpha and for the stored alpha,
        // where 0 is fully transparent and 255 fully opaque.
        sampleBackground.imageAlpha = alpha
        widget.backgroundAlpha = alpha
        opacityListener(alpha)
    }
}
