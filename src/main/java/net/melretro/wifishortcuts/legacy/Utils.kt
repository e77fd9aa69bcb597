package net.melretro.wifishortcuts.legacy

import android.content.Context

object Utils {

    fun isNullOrEmpty(text: CharSequence?): Boolean {
        return text == null || text.length == 0
    }

    /**
     * Returns value, or defaultValue when value is null.
     */
    fun <T> nvl(value: T?, defaultValue: T): T {
        return value ?: defaultValue
    }

    /**
     * The height of the system status bar in pixels, or 0 when the platform does not define it.
     */
    fun getStatusBarHeight(context: Context): Int {
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }
}
