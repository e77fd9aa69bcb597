/*
 * Wraps WifiManager to answer questions about networks by SSID, start scans, and connect to or add
 * networks. It uses three sources: the live connection info, read again on each call, and the scan
 * results and saved configurations, each read once per instance on first use. The status checks
 * combine these sources. loadAccessPoints merges them into AccessPoint objects, which
 * findAccessPoints relabels and filters. connectTo reports its outcome as a string resource id,
 * and initiateScan registers a receiver that the caller later releases with unregisterScan.
 */
package net.melretro.wifishortcuts.utils

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.AccessPoint
import net.melretro.wifishortcuts.entities.LinkInfo
import net.melretro.wifishortcuts.entities.WifiState
import net.melretro.wifishortcuts.legacy.Utils
import net.melretro.wifishortcuts.receivers.ScanResultsReceiver
import net.melretro.wifishortcuts.settings.AppPreferences

class WifiConnection(private val context: Context) {
    companion object {
        private val LOG = LoggerManager.logFor(WifiConnection::class.java)
    }
	val wifiManager: WifiManager = context.applicationContext
		.getSystemService(Context.WIFI_SERVICE) as WifiManager

	/**
	 * Computed on first access only, so scans finishing later are not seen by this instance; keys
	 * are ScanResult.SSID as given, and with duplicate SSIDs the last result wins.
	 */
	private val latestScan: Map<String, ScanResult> by lazy {
        wifiManager.scanResults.associateBy { it.SSID }
	}

	/**
	 * Keys are WifiConfiguration.SSID as stored, which findConfigurationFor looks up in quoted
	 * form; a null list becomes an empty map.
	 */
	private val configurations: Map<String, WifiConfiguration> by lazy {
        wifiManager.configuredNetworks?.associateBy { it.SSID } ?: emptyMap()
	}

	val isEnabled: Boolean
		get() = wifiManager.isWifiEnabled

	val state: WifiState
		get() = WifiState(getWifiInfo(), isEnabled)

	val linkInfo: LinkInfo
		get() {
            return LinkInfo(getWifiInfo())
        }

	/**
	 * Prefers the live connection when it is to this SSID, then the cached scan result, and
	 * otherwise returns a default LinkInfo with only ssid set.
	 */
	fun findLinkInfoFor(ssid: String): LinkInfo {
        val wifiInfo = findWifiInfoFor(ssid)
        if (wifiInfo != null) {
            return LinkInfo(wifiInfo)
        }
        val scanResult = findScanResultFor(ssid)
        if (scanResult != null) {
            return LinkInfo(scanResult)
        }
        return LinkInfo().apply {
            this.ssid = ssid
        }
	}

	/**
	 * Registers the receiver before starting the scan.
	 */
	fun initiateScan(scanResultsReceiver: ScanResultsReceiver): Pair<Boolean, Int> {
        val scanStatus = ApplicationStatus.scanStatus(context)
		// The receiver is registered only on this path, so unregisterScan may later be called for
		// one that was never registered.
		if (scanStatus == ApplicationStatus.SCAN_POSSIBLE) {
			context.registerReceiver(
				scanResultsReceiver,
				ScanResultsReceiver.createIntentFilter()
			)

			wifiManager.startScan()
            LOG.i { "initiateScan: started" }
            return Pair(true, R.string.scanning)
        } else {
            // Every status other than SCAN_POSSIBLE and SCAN_NO_LOCATION_PERMISSION is reported as
            // location being required.
            val failReason = if (scanStatus == ApplicationStatus.SCAN_NO_LOCATION_PERMISSION) {
                R.string.permLocationDenied
            } else {
                R.string.locationRequired
            }
            LOG.i { "initiateScan: failed=${context.getString(failReason)}" }
			return Pair(false, failReason)
		}
	}

    fun unregisterScan(scanResultsReceiver: ScanResultsReceiver) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; every exception is ignored, so unmatched or repeated calls return
            // quietly.
            context.unregisterReceiver(scanResultsReceiver)
        } catch (e: Exception) {
        }
    }

    private fun isAttached(wifiInfo: WifiInfo?): Boolean =
        wifiInfo != null && wifiInfo.networkId != -1

    val isAttached: Boolean
        get() = isAttached(getWifiInfo())

    fun isAttachedTo(ssid: String): Boolean {
        return isAttached(findWifiInfoFor(ssid))
    }

	private fun isConnected(wifiInfo: WifiInfo?): Boolean {
        if (!isAttached(wifiInfo)) return false
        val supplicantState = wifiInfo!!.supplicantState
        val ip = wifiInfo.ipAddress
        // Connected needs attachment, a COMPLETED supplicant state and a nonzero IPv4 address, so
        // an attached link with address 0 counts as not connected.
        return supplicantState === SupplicantState.COMPLETED && ip != 0
	}

	val isConnected: Boolean
		get() = isConnected(getWifiInfo())

    fun isConnectedTo(ssid: String): Boolean {
        val wifiInfo = findWifiInfoFor(ssid)
        return isConnected(wifiInfo)
    }

	private fun isInRangeOf(ssid: String): Boolean {
        return findScanResultFor(ssid) != null
	}

	private fun isConfigured(ssid: String): Boolean {
        return findConfigurationFor(ssid) != null
	}

	fun needsConfiguration(ssid: String): Boolean {
		val isInRange = isInRangeOf(ssid)
		val isConfigured = isConfigured(ssid)
		return isInRange && !isConfigured
	}

	fun isOutOfRange(ssid: String): Boolean {
		val isInRange = isInRangeOf(ssid)
		val isConfigured = isConfigured(ssid)
		return !isInRange && isConfigured
	}

	fun exists(ssid: String): Boolean {
		val isInRange = isInRangeOf(ssid)
		val isConfigured = isConfigured(ssid)
		return isInRange || isConfigured
	}

	/**
	 * Needs all three: not already connected to it, present in the scan and saved; connectTo
	 * applies the same last two checks.
	 */
	fun isConnectable(ssid: String): Boolean {
		val isConnectedTo = isConnectedTo(ssid)
		val isInRange = isInRangeOf(ssid)
		val isConfigured = isConfigured(ssid)
		return !isConnectedTo && isInRange && isConfigured
	}

	/**
	 * Obtain the current [WifiInfo] from system
	 */
	fun getWifiInfo(): WifiInfo {
		return wifiManager.connectionInfo
	}

	/**
	 * Find the current wifi info of the given SSID.
	 */
	private fun findWifiInfoFor(ssid: String): WifiInfo? {
		// WifiInfo.getSSID wraps a UTF-8 name in double quotes, so home is compared as "home" with
		// the quotes.
		val quotedSsid = "\"" + ssid + "\""
		val wifiInfo =  getWifiInfo()
        if (wifiInfo.ssid != quotedSsid)  return null
        return wifiInfo
	}

	/**
	 * Find the current scanned status of the given SSID.
	 */
	fun findScanResultFor(ssid: String): ScanResult? {
		return latestScan[ssid]
	}

	private fun findConfigurationFor(ssid: String): WifiConfiguration? {
		val quotedSSid = "\"" + ssid + "\""
		// Saved networks are looked up under the quoted SSID, which is the form addOpenNetwork
		// writes.
		return configurations[quotedSSid]
	}

	private fun loadAccessPoints(): Set<AccessPoint> {
		// Entries for one SSID from the connection, the scan and the configurations collapse only
		// if AccessPoint equality treats them as equal.
		val accessPoints =  HashSet<AccessPoint>()
		val currentWifiInfo = getWifiInfo()
		// The current connection is added only when it reports a non-empty SSID and is attached,
		// since "<unknown ssid>" is reported when none is.
		if (!Utils.isNullOrEmpty(currentWifiInfo.ssid) && isAttached(currentWifiInfo)) {
			accessPoints.add(AccessPoint(currentWifiInfo))
		}
		latestScan.forEach { (ssid, scanResult) ->
			val isConfigured = findConfigurationFor(ssid)!=null
			accessPoints.add(AccessPoint(scanResult, isConfigured))
		}
		configurations.values.forEach { config ->
			accessPoints.add(AccessPoint(config))
		}
		return accessPoints
	}

	fun findAccessPoints(filter: (AccessPoint)->Boolean): List<AccessPoint> {
		val aliasLabels = AppPreferences.getInstance().allAliasLabels
		val accessPoints =  ArrayList<AccessPoint>()
        loadAccessPoints().forEach { accessPoint ->
			val aliasLabel = aliasLabels[accessPoint.ssid]
			// An alias label replaces the access point label only when one is stored for that
			// SSID; the filter then sees the label.
			if (aliasLabel != null) accessPoint.label = aliasLabel
			if (filter(accessPoint)) accessPoints.add(accessPoint)
		}
		// The order comes from HashSet iteration and is not sorted.
		return accessPoints
	}

	fun connectTo(ssid: String): Int {
        // A disabled location setting is checked first and takes priority over every other
        // outcome.
        if (ApplicationStatus.locationEnabledStatus(context) == ApplicationStatus.LOCATION_DISABLED) {
			return R.string.locationRequired
		}
		// Outcomes: saved and in range gives connecting, saved only gives outOfRange, scanned only
		// gives needsConfig, and neither gives ssidNotFound.
		val isInRange = findScanResultFor(ssid)!=null
		val configuration = findConfigurationFor(ssid)
		if (configuration != null) {
			if (isInRange) {
				// Passing true asks WifiManager to also disable the other saved networks while
				// connecting.
				wifiManager.enableNetwork(configuration.networkId, true)
				return R.string.connecting
			}
			return R.string.outOfRange
		}
		return if (isInRange) R.string.needsConfig else R.string.ssidNotFound
	}

	fun addOpenNetwork(ssid: String): Boolean {
		val conf = WifiConfiguration()
		conf.SSID = "\"" + ssid + "\""
		conf.status = WifiConfiguration.Status.ENABLED
		// KeyMgmt.NONE with no key makes this an open network, stored under the quoted SSID.
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
		return try {
			// addNetwork returns -1 on failure, and any throwable also yields false.
			wifiManager.addNetwork(conf) != -1
		} catch (e: Throwable) {
			false
		}
	}
}
