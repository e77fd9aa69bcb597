/*
 * Turns Wi‑Fi events into broadcasts for every placed widget. The companion's notify helpers start
 * this service with a state-request, state-changed or scan-complete action, and onHandleIntent
 * records the first run, then dispatches on that action. Both the state path and the scan path
 * build a WifiState, either from a supplied NetworkInfo or from the current connection info.
 * broadcastToWidgets then sends a separate copy to each widget id stored in AppPreferences,
 * marking only the first delivered copy with EXTRA_IS_FIRST. A state request also starts
 * MonitorService before broadcasting.
 */
package net.melretro.wifishortcuts.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import net.melretro.core.Versions
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.entities.WifiState
import net.melretro.wifishortcuts.receivers.UpgradeReceiver
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.WifiConnection
import net.melretro.wifishortcuts.utils.createWidgetBroadcastIntent

class WidgetIntentService : IntentService(WidgetIntentService::class.java.simpleName) {

    override fun onHandleIntent(request: Intent) {
        val action: String? = request.action

        // Record the first run
        UpgradeReceiver.record1stRun(this, false)

        // The first run is recorded even for intents with no action, which are then ignored.
        if (action == null) return
        when (action) {
            WIFI_STATE_REQUEST -> handleStateRequest()
            // The key must match the one written in notifyStateChanged; a missing extra yields
            // null, which makes sendWifiState read the current state instead.
            WIFI_STATE_CHANGED -> sendWifiState(request.getParcelableExtra<NetworkInfo>("networkInfo"))
            WIFI_SCAN_COMPLETE -> sendScanAvailable()
        }
    }

    /**
     * Sends wifi state info to all widgets
     * @param netInfo NetworkInfo of a state change; null to read the current state
     */
    private fun sendWifiState(netInfo: NetworkInfo?) {
        val wifiConn = WifiConnection(this)

        val state: WifiState
        if (netInfo != null) {
            state = WifiState(netInfo)

            // On Pie and later, take the SSID from the current connection info
            if (Versions.isPieOrGreater()) {
                // Only the SSID is replaced; the major and detailed states still come from
                // netInfo.
                state.ssid = WifiState(wifiConn.getWifiInfo(), wifiConn.isEnabled).ssid
            }
        } else {
            // No NetworkInfo: read the current connection state
            state = WifiState(wifiConn.getWifiInfo(), wifiConn.isEnabled)
        }

        val response = Intent()
        response.action = WIFI_STATE_AVAILABLE
        response.putExtra(EXTRA_WIFI_STATE, state)
        // The logged count is the number of stored widget ids, including any whose provider was
        // not found.
        val count: Int = broadcastToWidgets(response)
        LOG.i {"sendWifiState: count=$count, state=${state.majorState}, minor=${state.detailedState}, ${state.ssid}"}
    }

    /**
     * Handles request for broadcasting wifi state
     */
    private fun handleStateRequest() {
        // Start the monitor service
        MonitorService.start(this, javaClass.simpleName + ".handleStateRequest")

        // Force state broadcast to widgets
        sendWifiState(null)
    }

    private fun sendScanAvailable() {
        // No NetworkInfo here; build the state from the WifiManager
        val wifiMgr: WifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val state = WifiState(wifiMgr.connectionInfo, wifiMgr.isWifiEnabled)
        val response = Intent()
        // Scan completion uses its own action but carries the same EXTRA_WIFI_STATE payload as
        // state updates.
        response.action = WIFI_SCAN_AVAILABLE
        response.putExtra(EXTRA_WIFI_STATE, state)
        val count: Int = broadcastToWidgets(response)
        LOG.i {"sendScanAvailable: count=$count"}
    }

    /**
     * Broadcasts provided Intent to all installed/placed widgets. Returns the number of available
     * widgets.
     */
    private fun broadcastToWidgets(response: Intent): Int {
        val context: Context = applicationContext
        val ids = AppPreferences.getInstance().allWidgetIds
        // Set after the first successful send, so an unresolved widget does not use up the first
        // flag. Example: ids [3, 5, 8] with 3 unresolved gives 5 the value true and 8 false.
        var isFirstAlreadySent = false
        for (appWidgetId in ids) {
            // A copy for each widget, as the broadcast still holds the one sent before.
            val intent: Intent? = createWidgetBroadcastIntent(context, Intent(response), appWidgetId)
            if (intent != null) {
                intent.putExtra(EXTRA_IS_FIRST, !isFirstAlreadySent)
                isFirstAlreadySent = true
                context.sendBroadcast(intent)
            } else {
                LOG.w { "broadcastToWidgets: PROVIDER NOT FOUND for appWidgetId $appWidgetId" }
            }
        }
        // Counts every stored id, not only the broadcasts actually sent.
        return ids.size
    }

    companion object {

        private val LOG = LoggerManager.logFor(WidgetIntentService::class.java)

        /* PUBLIC CONSTANTS:  */
        const val EXTRA_WIFI_STATE: String = "EXTRA_WIFI_STATE"
        /**
         * Outgoing actions and extras that widget broadcasts carry.
         */
        const val WIFI_STATE_AVAILABLE: String = "WIFI_STATE_AVAILABLE"
        const val WIFI_SCAN_AVAILABLE: String = "WIFI_SCAN_AVAILABLE"
        const val EXTRA_IS_FIRST: String = "EXTRA_IS_FIRST"

        /* PRIVATE CONSTANTS:  */
        private const val WIFI_STATE_REQUEST: String = "WIFI_STATE_REQUEST"
        /**
         * Incoming actions, sent only by the companion helpers below.
         */
        private const val WIFI_STATE_CHANGED: String = "WIFI_STATE_CHANGED"
        private const val WIFI_SCAN_COMPLETE: String = "WIFI_SCAN_COMPLETE"

        /**
         * The requester's simple class name is used only in the log line.
         */
        fun notifyStateRequest(context: Context, requester: Any) {
            notifyStateRequest(context, requester.javaClass.simpleName)
        }

        fun notifyStateRequest(context: Context, requester: String) {
            LOG.i {"notifyStateRequest: from=$requester"}
            val intent = Intent(context, WidgetIntentService::class.java)
            intent.action = WIFI_STATE_REQUEST
            // startService queues the intent; the IntentService handles queued intents one at a
            // time on its worker thread.
            context.startService(intent)
        }

        fun notifyStateChanged(context: Context, netInfo: NetworkInfo, requester: String) {
            LOG.i {"notifyStateChanged: from=$requester"}
            val intent = Intent(context, WidgetIntentService::class.java)
            intent.action = WIFI_STATE_CHANGED
            // The key must match the getParcelableExtra key read in onHandleIntent.
            intent.putExtra("networkInfo", netInfo)
            context.startService(intent)
        }

        fun notifyScanComplete(context: Context, requester: Any) {
            notifyScanComplete(context, requester.javaClass.simpleName)
        }

        /**
         * Private; callers go through the overload that takes any requester object.
         */
        private fun notifyScanComplete(context: Context, requester: String) {
            LOG.i {"notifyScanComplete: from=$requester"}
            val intent = Intent(context, WidgetIntentService::class.java)
            intent.action = WIFI_SCAN_COMPLETE
            context.startService(intent)
        }
    }

}
