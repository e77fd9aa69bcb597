/*
 * Builds tinted shortcut icons from a layer-list drawable holding a background and a foreground
 * layer, and compares icons by numeric id alone. Both factories colour or hide the background
 * layer the same way; one tints the foreground layer, the other swaps it for a bitmap. drawBitmap
 * converts the composed drawable through BitmapUtils.
 */
package net.melretro.wifishortcuts.entities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import androidx.core.content.ContextCompat
import net.melretro.core.Identifiable
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.legacy.BitmapUtils

class ShortcutIcon(id: Int, val drawable: Drawable) : Identifiable {
    override val identifier: Long = id.toLong()
    private val bitmap: Bitmap? = null

    fun drawBitmap(): Bitmap {
        var bitmap = bitmap
        if (bitmap == null)
            bitmap = BitmapUtils.drawableToBitmap(drawable)
        return bitmap
    }

    /**
     * Two icons with the same id are equal even if their drawables differ; hashCode agrees because
     * the Long came from an Int and converts back unchanged.
     */
    override fun equals(other: Any?): Boolean {
        if (other is ShortcutIcon) {
            return other.identifier == identifier
        }
        return false
    }

    override fun hashCode(): Int {
        return identifier.toInt()
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context, id: Int, drawableRes: Int,
                        foreColorInt: Int, backColorInt: Int): ShortcutIcon {
            // The resource must inflate to a LayerDrawable, or the cast throws, and it must
            // contain both layer ids.
            val compositeDrawable = ContextCompat.getDrawable(context, drawableRes) as LayerDrawable
            val iconBackgroundDrawable = compositeDrawable.findDrawableByLayerId(R.id.iconBackgroundLayer)
            // Background colour 0 makes the layer fully transparent; any other colour uses
            // SRC_ATOP, painting the colour only over the layer's own pixels.
            if (backColorInt == 0)
                iconBackgroundDrawable.alpha = 0
            else
                iconBackgroundDrawable.setColorFilter(backColorInt, PorterDuff.Mode.SRC_ATOP)
            val iconForegroundDrawable = compositeDrawable.findDrawableByLayerId(R.id.iconForegroundLayer)
            iconForegroundDrawable.setColorFilter(foreColorInt, PorterDuff.Mode.SRC_ATOP)
            return ShortcutIcon(id, compositeDrawable)
        }

        @JvmStatic
        fun newInstance(context: Context, id: Int, drawableRes: Int,
                        bitmap: Bitmap?, backColorInt: Int): ShortcutIcon {
            val compositeDrawable = ContextCompat.getDrawable(context, drawableRes) as LayerDrawable
            val iconBackgroundDrawable = compositeDrawable.findDrawableByLayerId(R.id.iconBackgroundLayer)
            if (backColorInt == 0)
                iconBackgroundDrawable.alpha = 0
            else
                iconBackgroundDrawable.setColorFilter(backColorInt, PorterDuff.Mode.SRC_ATOP)
            // The bitmap replaces the foreground layer outright instead of being tinted.
            compositeDrawable.setDrawableByLayerId(R.id.iconForegroundLayer, BitmapDrawable(context.resources, bitmap))
            return ShortcutIcon(id, compositeDrawable)
        }
    }
}
