/*
 * Runs a widget color-editing panel. It finds the sample and selector image views under the parent
 * view, wires their clicks to color popups, and applies each chosen color to the widget entity,
 * the sample views and the selector icons. Call bindViews after construction to paint the widget's
 * stored colors, its background alpha and a wallpaper thumbnail. Background and foreground
 * selections report to colorListener; border selections do not.
 */
package net.melretro.wifishortcuts.config

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView

import net.melretro.core.setGone
import net.melretro.widgets.dimensionToPx
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.legacy.BitmapUtils

open class WidgetColorsPlugin(
        private val parent: View,
        val widget: Widget,
        var colorListener: (isForeground : Boolean, colorInt: Int) -> Unit = {_,_ -> }
        ) {
    open fun bindViews() {
        onBackgroundColorSelected(widget.backgroundColorInt)
        onBorderColorSelected(widget.borderColorInt)
        onForegroundColorSelected(widget.foregroundColorInt)
        sampleBackground.imageAlpha = widget.backgroundAlpha
        // If no wallpaper thumbnail can be made, bindViews returns here and leaves the image
        // unchanged. The color steps above have already run.
        sampleHomeScreenImageView.setImageBitmap(
                sampleHomeScreen(context) ?: return)
    }

    // helpers
    private val context = parent.context

    // views
    private val sampleHomeScreenImageView = parent.findViewById(R.id.sampleHomeScreenImageView) as ImageView
    val sampleBackground = parent.findViewById(R.id.sampleBackgroundImageView) as ImageView
    val sampleBorder = parent.findViewById(R.id.sampleBackgroundBorderImageView) as ImageView
    val sampleForeground = parent.findViewById(R.id.sampleForegroundImageView) as ImageView
    val backgroundSelector = parent.findViewById(R.id.backgroundColorSelector) as ImageView
    val borderSelector = parent.findViewById(R.id.borderColorSelector) as ImageView
    val foregroundSelector = parent.findViewById(R.id.foregroundColorSelector) as ImageView

    // The listeners read the popup lambdas declared further down only when a click happens. By
    // then construction has finished, so those properties are set.
    init {
        sampleBackground.setOnClickListener { showBackgroundPopup(it) }
        sampleForeground.setOnClickListener { showForegroundPopup(it) }
        backgroundSelector.setOnClickListener { showBackgroundPopup(it) }
        borderSelector.setOnClickListener { showBorderPopup(it) }
        foregroundSelector.setOnClickListener { showForegroundPopup(it) }
    }

    // A new background popup is built on every click, while the border and foreground popups below
    // are built once and reused.
    private fun backgroundColorPopup() : WidgetColorsPopup =
        WidgetColorsPopup(
                context,
                widget,
                R.string.colorsBackgroundTitle,
                showNone = false
        ) { onBackgroundColorSelected(it) }

    private val borderColorPopup: WidgetColorsPopup by lazy {
        WidgetColorsPopup(
                context, widget, R.string.colorsBorderTitle, showNone = true
        ) { onBorderColorSelected(it) }
    }

    private val foregroundColorPopup: WidgetColorsPopup by lazy {
        WidgetColorsPopup(
                context,
                widget,
                R.string.colorsForegroundTitle,
                showNone = false
        ) { onForegroundColorSelected(it) }
    }

    private val showBackgroundPopup : (View) -> Unit =
        { backgroundColorPopup().show(parent, widget.backgroundColorInt) }

    private val showBorderPopup : (View) -> Unit =
        { borderColorPopup.show(parent, widget.borderColorInt)  }

    private val showForegroundPopup : (View) -> Unit =
        { foregroundColorPopup.show(parent, widget.foregroundColorInt)  }

    /****************************************************************************************** Logic */
    private fun sampleHomeScreen(context: Context) : Bitmap? {
        var wallpaperBitmap: Bitmap? = null
        var fromRight = false
        try {
            // Any exception while reading or converting the wallpaper leaves wallpaperBitmap null,
            // so the method returns null.
            val wallpaperDrawable = WallpaperManager.getInstance(context).drawable
            // Set to true whenever the wallpaper drawable is not a BitmapDrawable, and passed on
            // to makeThumbnail.
            fromRight = wallpaperDrawable !is BitmapDrawable
            wallpaperBitmap = BitmapUtils.drawableToBitmap(wallpaperDrawable)
        } catch (e: Exception) {
            // wallpaper not available: no sample is shown
        }
        // The target size comes from dimension resources converted to pixels.
        return BitmapUtils.makeThumbnail(
                wallpaperBitmap ?: return null,
                context.dimensionToPx(R.dimen.sampleHomeScreenWidth),
                context.dimensionToPx(R.dimen.sampleHomeScreenHeight),
                fromRight
        )
    }

    // Overrides should call this method, because it is what keeps widget.backgroundColorInt in
    // step with the views.
    protected open fun onBackgroundColorSelected(colorInt: Int) {
        widget.backgroundColorInt = colorInt
        sampleBackground.setColorFilter(colorInt)
        // White gets the hollow circle with the tint removed. Any other color, for example
        // Color.RED, gets the solid circle tinted with that color.
        if (colorInt == Color.WHITE) {
            backgroundSelector.colorFilter = null
            backgroundSelector.setImageResource(R.drawable.ic_circle_hollow)
        } else {
            backgroundSelector.setImageResource(R.drawable.ic_circle_solid)
            backgroundSelector.setColorFilter(colorInt)
        }
        colorListener(false, colorInt)
    }

    protected open fun onBorderColorSelected(colorInt: Int) {
        widget.borderColorInt = colorInt
        // Passes true to setGone only for Color.TRANSPARENT, the value used when the border popup
        // offers a none choice.
        sampleBorder.setGone(colorInt == Color.TRANSPARENT)
        sampleBorder.setColorFilter(colorInt)
    }

    protected open fun onForegroundColorSelected(colorInt: Int) {
        widget.foregroundColorInt = colorInt
        sampleForeground.setColorFilter(colorInt)
        // Same rule as the background selector: white gets the hollow icon with no tint, and other
        // colors get a tinted solid icon.
        if (colorInt == Color.WHITE) {
            foregroundSelector.setImageResource(R.drawable.ic_circle_hollow)
            foregroundSelector.colorFilter = null
        } else {
            foregroundSelector.setImageResource(R.drawable.ic_circle_solid)
            foregroundSelector.setColorFilter(colorInt)
        }
        colorListener(true, colorInt)
    }
}
