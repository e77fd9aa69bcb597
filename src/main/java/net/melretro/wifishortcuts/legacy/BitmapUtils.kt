package net.melretro.wifishortcuts.legacy

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import java.io.FileNotFoundException

object BitmapUtils {

    /**
     * A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size (at
     * least 1x1).
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }
        val bitmap = Bitmap.createBitmap(Math.max(drawable.intrinsicWidth, 1),
                Math.max(drawable.intrinsicHeight, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Crops the largest part of source with the aspect ratio of width x height, at its left edge
     * (or right edge when fromRight), and scales it to width x height.
     */
    fun makeThumbnail(source: Bitmap, width: Int, height: Int, fromRight: Boolean): Bitmap {
        val scale = Math.min(source.width.toFloat() / width, source.height.toFloat() / height)
        val cropWidth = Math.max((width * scale).toInt(), 1)
        val cropHeight = Math.max((height * scale).toInt(), 1)
        val left = if (fromRight) source.width - cropWidth else 0
        val cropped = Bitmap.createBitmap(source, left, (source.height - cropHeight) / 2, cropWidth, cropHeight)
        return Bitmap.createScaledBitmap(cropped, width, height, true)
    }

    /**
     * Decodes the image at uri, subsampled by a power of two so that it is still at least
     * reqWidth x reqHeight. Returns null when the data cannot be decoded.
     */
    @Throws(FileNotFoundException::class)
    fun decodeSampledBitmapFromResolver(resolver: ContentResolver, uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        var sampleSize = 1
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }
}
