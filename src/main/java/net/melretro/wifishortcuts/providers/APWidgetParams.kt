/*
 * Wraps the base widget parameters with the shortcut saved for this widget ID and the access-point
 * status for that shortcut's SSID, which the access-point providers read while rendering.
 */
package net.melretro.wifishortcuts.providers

import android.content.Context
import net.melretro.wifishortcuts.entities.APStatus
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.entities.WifiState
import net.melretro.wifishortcuts.settings.AppPreferences

open class APWidgetParams(context: Context, appWidgetId: Int, widget: Widget, action: String?, broadcastSource: Int, wifiState: WifiState?) : WidgetParams(context, appWidgetId, widget, action, broadcastSource, wifiState) {
    val shortcut: Shortcut? = AppPreferences.getInstance().loadShortcut(appWidgetId)
    var apStatus: APStatus = APStatus.DISCONNECTED
    init {
        // With no saved shortcut, or when the status lookup returns null, the status falls back to
        // DISCONNECTED.
        apStatus = if (shortcut == null) APStatus.DISCONNECTED else APStatus.of(context, wifiConn, shortcut.ssid) ?: APStatus.DISCONNECTED
    }
}
