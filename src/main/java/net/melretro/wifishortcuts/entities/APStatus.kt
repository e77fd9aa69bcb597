package net.melretro.wifishortcuts.entities

import android.content.Context

import net.melretro.core.getColorInt
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.utils.WifiConnection
import net.melretro.wifishortcuts.utils.isPermissionOkay
import net.melretro.wifishortcuts.utils.isScanOkay

/**
 * value is its own code, not the ordinal. OPEN (value 9) is declared fifth, so ordinal and value
 * differ from OPEN onward. Never persist or compare by ordinal.
 */
enum class APStatus(val value: Int, val indicator: Int, val colorRes: Int, val message: Int) {

    DISCONNECTED(0, R.drawable.ic_signal_wifi_0, R.color.statusUseWidget, R.string.networkWifiStateDisconnected),
    WIFI_DISABLED(1, R.drawable.ic_signal_wifi_off, R.color.statusRed, R.string.networkWifiStateOff),
    CONNECTED(2, R.drawable.ic_check_circle, R.color.statusConnected, R.string.apStatusConnected),
    CONNECTING(3, R.drawable.ic_check_circle, R.color.statusConnected, R.string.networkWifiStateConnecting),
    AVAILABLE(4, R.drawable.ic_power_switch_accent_18dp, R.color.statusUseWidget, R.string.apStatusCanConnect),
    OPEN(9, R.drawable.ic_lock_open, R.color.statusUseWidget, R.string.apStatusOpen),
    NEEDS_CONFIG(5, R.drawable.ic_lock, R.color.statusUseWidget, R.string.apStatusNeedsConfig),
    OUT_OF_RANGE(6, R.drawable.ic_help_dark_14dp, R.color.statusUseWidget, R.string.apStatusOutOfRange),
    BACKGROUND_LOCATION_DISABLED(10, R.drawable.ic_check_warn, android.R.color.transparent, R.string.apStatusBackgroundLocationDisabled),
    LOCATION_DISABLED(7, R.drawable.ic_location_off, R.color.statusRed, R.string.apStatusLocationDisabled),
    NOT_FOUND(8, R.drawable.ic_error_circle, R.color.statusRed, R.string.apStatusNotFound);


    /**
     * statusUseWidget marks "use the caller's color", and any other resource is resolved from
     * context. BACKGROUND_LOCATION_DISABLED therefore yields transparent.
     */
    fun getColorInt(context: Context, widgetColor: Int): Int = when (colorRes){
        R.color.statusUseWidget -> widgetColor
        else -> context.getColorInt(colorRes)
    }


    companion object {

        /**
         * The first matching branch wins. An in-range open AP with a config is AVAILABLE, not
         * OPEN. Range checks run before the scan and permission checks, so an in-range AP never
         * reports LOCATION_DISABLED. Out of range with no config and both checks okay gives
         * NOT_FOUND.
         */
        fun of(context: Context, wifiConn: WifiConnection, accessPoint: AccessPoint): APStatus = when {
            //- if wifi not on, then endpoint is by definition unavailable
            !wifiConn.isEnabled -> APStatus.WIFI_DISABLED
            //- the access point itself reports being connected
            accessPoint.isConnected -> APStatus.CONNECTED
            //- in range with a saved config, so we can connect
            accessPoint.isInRange && accessPoint.hasConfig -> APStatus.AVAILABLE
            //- if we are not at home then this is checking the open connections
            accessPoint.isInRange && accessPoint.isOpen -> APStatus.OPEN
            //- if in range, then we could connect if we had a config
            accessPoint.isInRange && !accessPoint.hasConfig -> APStatus.NEEDS_CONFIG
            //- if Wifi scan is not available then this scan element cannot determine range
            !isScanOkay(context) -> APStatus.LOCATION_DISABLED
            //- if Location permission or services off then this scan element cannot determine range
            !isPermissionOkay(context) -> APStatus.BACKGROUND_LOCATION_DISABLED
            //- if out of range then we know about it due to prior use
            !accessPoint.isInRange && accessPoint.hasConfig -> APStatus.OUT_OF_RANGE
            else -> APStatus.NOT_FOUND
        }

        /**
         * Connected is tested before attached, so CONNECTING means attached but not yet connected.
         * DISCONNECTED is reached only when the ssid exists and no earlier check matched.
         */
        fun of(context: Context, wifiConn: WifiConnection, ssid: String) : APStatus = when {
            //- if wifi not on, then endpoint is by definition unavailable
            !wifiConn.isEnabled -> APStatus.WIFI_DISABLED
            //- if we are connected, check whether it is to this AP by looking at the ssid
            wifiConn.isConnectedTo(ssid) -> APStatus.CONNECTED
            //- if we are attached, check whether it is to this AP by looking at the ssid
            wifiConn.isAttachedTo(ssid) -> APStatus.CONNECTING
            //- the connection reports this ssid as connectable
            wifiConn.isConnectable(ssid) -> APStatus.AVAILABLE
            //- if in range, then we could connect if we had a config
            wifiConn.needsConfiguration(ssid) -> APStatus.NEEDS_CONFIG
            //- if Wifi scan is not available then this scan element cannot determine range
            !isScanOkay(context) -> APStatus.LOCATION_DISABLED
            //- if Location permission or services off then this scan element cannot determine range
            !isPermissionOkay(context) -> APStatus.BACKGROUND_LOCATION_DISABLED
            //- if out of range then we know about it due to prior use
            wifiConn.isOutOfRange(ssid) -> APStatus.OUT_OF_RANGE
            // Known to the connection but matching none of the above falls through to
            // DISCONNECTED.
            !wifiConn.exists(ssid) -> APStatus.NOT_FOUND
            else -> APStatus.DISCONNECTED
        }


        /**
         * The scan and permission checks come before isAttached, so with location unavailable an
         * attached but unconnected link reports LOCATION_DISABLED, not CONNECTING.
         */
        fun of(context: Context, wifiConn: WifiConnection): APStatus = when {
            //- if wifi not on, then endpoint is by definition unavailable
            !wifiConn.isEnabled -> APStatus.WIFI_DISABLED
            //- connected to any access point
            wifiConn.isConnected -> APStatus.CONNECTED
            //- if Wifi scan is not available then this scan element cannot determine range
            !isScanOkay(context) -> APStatus.LOCATION_DISABLED
            //- if Location permission or services off then this scan element cannot determine range
            !isPermissionOkay(context) -> APStatus.BACKGROUND_LOCATION_DISABLED
            wifiConn.isAttached -> APStatus.CONNECTING
            else -> APStatus.DISCONNECTED
        }

    }
}
