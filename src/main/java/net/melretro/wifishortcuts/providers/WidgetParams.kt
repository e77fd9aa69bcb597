/*
 * Gathers the inputs a widget update reads in one object: the caller's widget id, widget record,
 * action and broadcast source, plus the wifi connection, network status, wifi state and
 * monitor-service status, all worked out once at construction.
 */
package net.melretro.wifishortcuts.providers

import android.content.Context

import net.melretro.wifishortcuts.entities.APStatus
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.entities.WifiState
import net.melretro.wifishortcuts.utils.WifiConnection
import net.melretro.wifishortcuts.utils.isServiceOkay

// WidgetParams - Maintains references to objects that must be initialized before widgets can be
//   updated.
open class WidgetParams(context: Context,
                        val appWidgetId: Int, val widget: Widget,
                        val action: String?, val broadcastSource: Int,
                        _wifiState: WifiState?)
{
    val wifiConn = WifiConnection(context)
    
    val networkStatus = APStatus.of(context, wifiConn)
    /**
     * Properties initialize in declaration order, so wifiConn must stay above networkStatus and
     * this line; a null _wifiState falls back to the connection's own state.
     */
    val wifiState = _wifiState ?: wifiConn.state
    
    val monitorOkay = isServiceOkay(context)
    
    }
