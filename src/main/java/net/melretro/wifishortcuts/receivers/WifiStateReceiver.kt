/*
 * Turns the platform's wifi broadcasts into a saved WifiState and a widget refresh. onReceive
 * routes connection changes to onConnectDisconnect and on/off changes to onEnableDisable, and each
 * of these picks a handler from the state the intent carries. Every handler except onConnecting
 * saves a state through AppPreferences and then calls WidgetIntentService, always in that order.
 * The handlers are open and protected so that a subclass can override each one.
 */
package net.melretro.wifishortcuts.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiManager

import net.melretro.core.Versions
import net.melretro.wifishortcuts.entities.WifiState
import net.melretro.wifishortcuts.services.WidgetIntentService
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.WifiConnection

/**
 * This receiver receives standard Android Wifi state change notifications, saves the new state
 * and, in turn, notifies the widget service that state has changed.
 */
open class WifiStateReceiver : BroadcastReceiver() {

    companion object {

        private val TAG = WifiStateReceiver::class.java.simpleName

        /**
         * The filter lists exactly the two actions that onReceive handles, so dropping either one
         * leaves its branch unreachable.
         */
        fun createIntentFilter() = IntentFilter().apply {
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        }
    }


    // BroadcastReceiver Implementation

    override fun onReceive(context: Context, event: Intent) {

        // Any other action falls through and is ignored.
        when (event.action) {
            WifiManager.NETWORK_STATE_CHANGED_ACTION -> onConnectDisconnect(context, event)
            WifiManager.WIFI_STATE_CHANGED_ACTION -> onEnableDisable(context, event)
        }
    }


    // Protected

    protected open fun onConnectDisconnect(context: Context, event: Intent) {
        // An intent without NetworkInfo returns early, saving nothing and notifying no one.
        val netInfo: NetworkInfo = event.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)
                ?: return
        // States such as DISCONNECTING, SUSPENDED or UNKNOWN match no branch and are ignored.
        when (netInfo.state) {
            NetworkInfo.State.DISCONNECTED -> onDisconnect(context, netInfo)
            NetworkInfo.State.CONNECTED -> onConnect(context, netInfo)
            NetworkInfo.State.CONNECTING -> onConnecting(context, netInfo)
            else -> {}
        }
    }

    protected open fun onDisconnect(context: Context, netInfo: NetworkInfo) {
        val state = WifiState(netInfo)
        AppPreferences.getInstance().saveWifiState(state)

        WidgetIntentService.notifyStateChanged(context, netInfo, "$TAG.onDisconnect")
    }

    /**
     * A connection in progress only notifies the widget service; the saved state stays as it was
     * until CONNECTED or DISCONNECTED arrives.
     */
    protected open fun onConnecting(context: Context, netInfo: NetworkInfo) {
        WidgetIntentService.notifyStateChanged(context, netInfo, "$TAG.onConnecting")
    }

    protected open fun onConnect(context: Context, netInfo: NetworkInfo) {

        // On Pie or later the state is read from WifiManager's connection info and enabled flag
        // instead of the broadcast's NetworkInfo.
        val state =
            if (Versions.isPieOrGreater()) {
                val wifiMgr =
                    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiMgr.connectionInfo

                WifiState(wifiInfo, wifiMgr.isWifiEnabled)
            }

            else {
                WifiState(netInfo)
            }

        AppPreferences.getInstance().saveWifiState(state)

        WidgetIntentService.notifyStateChanged(context, netInfo, "$TAG.onConnect")
    }

    protected open fun onEnableDisable(context: Context, event: Intent) {

        // A missing extra defaults to 0, which is neither DISABLED nor ENABLED, so it is ignored,
        // just like the ENABLING and DISABLING states.
        when (event.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
            WifiManager.WIFI_STATE_DISABLED -> onDisabled(context)
            WifiManager.WIFI_STATE_ENABLED -> onEnabled(context)
        }
    }

    /**
     * No NetworkInfo comes with an on/off change, so the state is read fresh from WifiConnection,
     * and notifyStateRequest is used instead of notifyStateChanged.
     */
    protected open fun onDisabled(context: Context) {
        val state = WifiConnection(context).state
        AppPreferences.getInstance().saveWifiState(state)

        WidgetIntentService.notifyStateRequest(context, "$TAG.onDisabled")
    }

    protected open fun onEnabled(context: Context) {
        val state = WifiConnection(context).state
        AppPreferences.getInstance().saveWifiState(state)

        WidgetIntentService.notifyStateRequest(context, "$TAG.onEnabled")
    }
}
