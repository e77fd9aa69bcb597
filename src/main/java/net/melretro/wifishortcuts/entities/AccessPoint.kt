/*
 * Holds the state of one Wi-Fi network, built from a saved configuration, a scan result or the
 * current connection info. Each secondary constructor fixes which flags hold for its source and
 * tags it with a source constant. APStatus.of reads these flags in a fixed order to choose a
 * status, and equality and ordering come from Alias, so they compare SSIDs only.
 */
package net.melretro.wifishortcuts.entities

import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

import net.melretro.wifishortcuts.utils.isOpen

class AccessPoint (ssid: String,
                   val isConnected: Boolean = false,
                   val isInRange: Boolean =false,
                   val hasConfig: Boolean =false,
                   val isOpen: Boolean =false,
                   val strength: Int =-127,
                   private val source: String = SOURCE_UNKNOWN) : Alias(ssid) {

    /**
     * A saved config carries no scan data, so it is never in range and keeps the default strength.
     */
    constructor(config: WifiConfiguration) : this(
            ssid = config.SSID,
            isConnected = false,
            isInRange = false,
            hasConfig = true,
            isOpen = config.isOpen(),
            source = SOURCE_CONFIG)

    constructor(scan: ScanResult, hasConfig: Boolean) : this(
            ssid = scan.SSID,
            isConnected = false,
            isInRange = true,
            hasConfig = hasConfig,
            isOpen = scan.isOpen(),
            strength = scan.level,
            source = SOURCE_SCAN)

    /**
     * isOpen is forced true, so isSecured is false for these. isInRange stays false, but
     * APStatus.of tests isConnected first, so range is not consulted.
     */
    constructor(info: WifiInfo) : this(
            ssid = info.ssid,
            isConnected = true,
            isInRange = false,
            hasConfig = true,
            isOpen = true,  //- who cares
            strength = info.rssi,
            source = SOURCE_WIFI_INFO)


    val isSecured: Boolean get() = !isOpen
    /**
     * Maps the RSSI onto 101 levels, giving 0 to 100; the default of -127 falls at 0.
     */
    val signalPercent get() = WifiManager.calculateSignalLevel(strength, 101)


    companion object {
        const val SOURCE_UNKNOWN = "SOURCE_UNKNOWN"
        const val SOURCE_CONFIG = "SOURCE_CONFIG"
        const val SOURCE_SCAN = "SOURCE_SCAN"
        const val SOURCE_WIFI_INFO = "SOURCE_WIFI_INFO"
    }


}
