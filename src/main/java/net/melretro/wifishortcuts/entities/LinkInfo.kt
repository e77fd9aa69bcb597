/*
 * Snapshots one Wi-Fi link, either the live connection from a WifiInfo or a scanned network from a
 * ScanResult, and renders it as text. Both data constructors derive the channel from the
 * frequency, and the connection one also turns the packed IPv4 integer into dotted form.
 * toString(delimiter) joins the formatted pieces into one line.
 */
package net.melretro.wifishortcuts.entities

import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteOrder
import java.util.Locale

class LinkInfo {
    var ssid: String? = null
    var signalStrength = 0
    var linkSpeed = 0
    var ipAddress: String? = null
    var bssid: String? = null
    var frequency = 0
    private var channel = 0

    constructor()
    constructor(wifiInfo: WifiInfo) {
        // WifiInfo wraps an SSID that decodes as UTF-8 in double quotes, so every quote is
        // stripped.
        ssid = wifiInfo.ssid.replace("\"", "")
        signalStrength = wifiInfo.rssi
        linkSpeed = wifiInfo.linkSpeed
        ipAddress = ipAddressString(wifiInfo.ipAddress)
        bssid = wifiInfo.bssid
        frequency = wifiInfo.frequency
        channel = frequencyToChannel(frequency)
    }

    /**
     * Scan results carry no speed or address, so linkSpeed stays 0 and ipAddress stays null.
     */
    constructor(scanResult: ScanResult) {
        ssid = scanResult.SSID
        signalStrength = scanResult.level
        bssid = scanResult.BSSID
        frequency = scanResult.frequency
        channel = frequencyToChannel(frequency)
    }

    fun calcSignalLevelPercent(): Int {
        // An RSSI of 0 counts as unknown; otherwise 101 levels map the dBm value onto 0..100.
        return if (signalStrength == 0) 0 else calcSignalLevel(101)
    }

    fun calcSignalLevel(units: Int): Int {
        return WifiManager.calculateSignalLevel(signalStrength, units)
    }

    fun getLinkSpeedString(): CharSequence? {
        return "$linkSpeed Mbps"
    }

    fun getFrequencyString(): String {
        if (WifiInfo.FREQUENCY_UNITS.equals("MHz", ignoreCase = true)) {
            if (frequency >= 1000) {
                // For example 2437 gives "2.4 GHz".
                return String.format(Locale.US, "%.1f GHz", frequency.toFloat() / 1000)
            }
        }
        return if (frequency > 0) frequency.toString() else "? MHz"
    }

    fun toString(delimiter: String): String {
        return (ssid + delimiter + getLinkSpeedString() + delimiter
                + calcSignalLevelPercent().toString() + "% (" + signalStrength + " dBm)"
                + delimiter + getFrequencyString() + delimiter + channel + delimiter + ipAddress + delimiter
                + bssid)
    }

    companion object {
        private fun ipAddressString(ipAddress: Int): String? {
            var ipAddress = ipAddress
            var addrString: String? = null
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                // Reversing puts the first octet in the high byte, so toByteArray yields the
                // octets in order.
                ipAddress = Integer.reverseBytes(ipAddress)
            }
            val addr = BigInteger.valueOf(ipAddress.toLong())
            // Zero gives null without a lookup; a byte array whose length getByAddress rejects
            // also ends as null through the catch.
            if (ipAddress != 0) {
                try {
                    addrString = InetAddress.getByAddress(addr.toByteArray()).hostAddress
                } catch (ignore: UnknownHostException) {
                    addrString = null
                }
            }
            return addrString
        }

        @JvmStatic
        fun frequencyToChannel(freq: Int): Int {
            // 2412 gives (2412-2407)/5 = 1, 2484 is channel 14, 5180 gives 1036-1000 = 36, and
            // zero or less gives -1.
            return if (freq <= 0) {
                -1
            } else if (freq == 2484) {
                14
            } else if (freq < 2484) {
                (freq - 2407) / 5
            } else {
                freq / 5 - 1000
            }
        }
    }
}
