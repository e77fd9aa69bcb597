/*
 * Shows a popup for picking a color, with an optional alpha panel, and reports the result to a
 * callback. Views come from one layout that is inflated lazily, and the window itself is built on
 * the first call to show. The field currentColor is shared by the picker's change callback, the
 * okay handler and show. Okay reports the latest picked color and cancel reports initialColor, so
 * the caller only needs to handle the listener.
 */
package net.melretro.wifishortcuts.config

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.colorpicker.HuePickerSampleView
import net.melretro.wifishortcuts.colorpicker.HuePickerView

/**
 * Color picker
 * @property context Context
 * @property titleResId Int
 * @property showAlpha Boolean
 * @property initialColor Int
 * @property listener Function2<Boolean, Int, Unit>
 * @property inflater Lazy<LayoutInflater>
 * @property content Lazy<View>
 * @property titleView Lazy<TextView>
 * @property okay Lazy<ImageView>
 * @property cancel Lazy<ImageView>
 * @property currentColor Int
 * @property huePickerView Lazy<HuePickerView>
 * @property initialColorSample Lazy<HuePickerSampleView>
 * @property currentColorSample Lazy<HuePickerSampleView>
 * @property popup Lazy<PopupWindow>
 */
class WidgetColorsHuePopup(
        private val context: Context,
        @StringRes private val titleResId: Int,
        showAlpha: Boolean,
        private val initialColor: Int,
        listener: (okay: Boolean, color: Int) -> Unit) {

    /**
     * Every view below is looked up lazily from the same inflated content, so nothing is inflated
     * until show or lazyBuild first reads one of them.
     */
    private val inflater  = lazy { LayoutInflater.from(context) }
    private val content   = lazy { inflater.value.inflate(R.layout.layout_hue_picker, null) }
    private val titleView = lazy { content.value.findViewById<TextView>(R.id.huePickerTitle) }
    private val okay      = lazy { content.value.findViewById<ImageView>(R.id.huePickerOkay) }
    private val cancel    = lazy { content.value.findViewById<ImageView>(R.id.huePickerCancel) }
    /**
     * The picker callback overwrites this, and cancel never resets it, so calling show again on
     * the same instance resumes at the last picked color rather than initialColor.
     */
    private var currentColor = initialColor
    private val huePickerView = lazy { content.value.findViewById<HuePickerView>(R.id.huePickerView) }
    private val initialColorSample = lazy { content.value.findViewById<HuePickerSampleView>(R.id.oldColorPanel) }
    private val currentColorSample = lazy { content.value.findViewById<HuePickerSampleView>(R.id.newColorPanel) }
    /**
     * The window is built once and then cached; showAlpha and listener are captured here at
     * construction time.
     */
    private val popup = lazy { lazyBuild(initialColor, showAlpha, listener) }

    /**
     * Lazy build
     * @param listener Function2<Boolean, Int, Unit>
     * @param showAlpha Boolean
     * @param initialColor Int
     * @return PopupWindow
     */
    private fun lazyBuild(
            initialColor: Int, showAlpha: Boolean,
            listener: (okay: Boolean, color: Int) -> Unit)= titleView.value.let {

        it.setText(titleResId)
        val window = PopupWindow(context)
        window.contentView = content.value
        // With a background drawable set, touches outside the window dismiss it, and neither
        // listener branch runs in that case.
        window.isOutsideTouchable = true
        window.animationStyle = android.R.style.Animation_Dialog
        window.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.custom_toast_border))

        // Events
        okay.value.setOnClickListener {
            // If the user never moved the picker, this still holds initialColor, so okay reports
            // the unchanged color.
            listener(true, currentColor)
            window.dismiss()
        }
        cancel.value.setOnClickListener {
            // Cancel always reports initialColor, whatever was picked before it.
            listener(false, initialColor)
            window.dismiss()
        }

        huePickerView.value.showAlphaPanel = showAlpha
        huePickerView.value.setOnColorChangedListener(object: HuePickerView.OnColorChangedListener {
            override fun onColorChanged(color: Int) {
                // The shared field and the new-color sample are kept in step, so okay reports
                // exactly what the sample shows.
                currentColor = color
                currentColorSample.value.setPickedColor(color)
            }
        })

        return@let window
    }

    /**
     * Show
     * @param anchor View
     * @return PopupWindow
     */
    fun show(anchor: View): PopupWindow {
        // The samples and the picker are reset on every call, not only on the first build, because
        // currentColor may have changed since the last show.
        initialColorSample.value.setPickedColor(initialColor)
        currentColorSample.value.setPickedColor(currentColor)
        huePickerView.value.setColor(currentColor, false)
        // The anchor only identifies the window; NO_GRAVITY with offsets 0,0 puts the popup at
        // that window's top-left.
        popup.value.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0)

        // Each call returns the same cached window, so the caller can dismiss it.
        return popup.value
    }
}
