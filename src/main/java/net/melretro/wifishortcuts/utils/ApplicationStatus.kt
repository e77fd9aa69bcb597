package net.melretro.wifishortcuts.utils

import android.app.ActivityManager
import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import net.melretro.core.Versions
import net.melretro.wifishortcuts.services.MonitorService

/**
 * What the app needs from the system to see Wi-Fi networks: the location permissions, location
 * turned on, and the running MonitorService. Each check reads the current state.
 */
object ApplicationStatus {
    const val PERMISSION_OKAY = 0
    const val PERMISSION_DENIED = 1
    const val PERMISSION_BACKGROUND_DENIED = 2

    const val LOCATION_ENABLED = 0
    const val LOCATION_DISABLED = 1
    const val LOCATION_ENABLE_NOT_NEEDED = 2

    const val SCAN_POSSIBLE = 0
    const val SCAN_NO_LOCATION_PERMISSION = 1
    const val SCAN_LOCATION_DISABLED = 2

    const val WIFI_STATUS_SERVICE_IS_RUNNING = 0
    const val WIFI_STATUS_SERVICE_NOT_RUNNING = 1
    /** Shown as running; no check here reports it. */
    const val WIFI_STATUS_SERVICE_IS_SUSPENDED = 2
    const val WIFI_STATUS_SERVICE_NOT_NEEDED = 3

    /**
     * Background location is asked for only after location itself, so without location the result
     * is PERMISSION_DENIED whatever the background permission.
     */
    fun permissionStatus(context: Context): Int = when {
        !PermissionManager.isLocationPermissionGranted(context) -> PERMISSION_DENIED
        !PermissionManager.isBackgroundLocationPermissionGranted(context) -> PERMISSION_BACKGROUND_DENIED
        else -> PERMISSION_OKAY
    }

    /**
     * Wi-Fi scans need location turned on from Marshmallow on.
     */
    fun locationEnabledStatus(context: Context): Int {
        if (Versions.isLessThanMarshmallow()) return LOCATION_ENABLE_NOT_NEEDED
        val manager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return if (LocationManagerCompat.isLocationEnabled(manager)) LOCATION_ENABLED else LOCATION_DISABLED
    }

    fun scanStatus(context: Context): Int = when {
        !PermissionManager.isLocationPermissionGranted(context) -> SCAN_NO_LOCATION_PERMISSION
        locationEnabledStatus(context) == LOCATION_DISABLED -> SCAN_LOCATION_DISABLED
        else -> SCAN_POSSIBLE
    }

    /**
     * Below Nougat the manifest receivers do the monitoring, so the service is not needed.
     */
    @Suppress("DEPRECATION")
    fun wifiServiceStatus(context: Context): Int {
        if (Versions.isLessThanNougat()) return WIFI_STATUS_SERVICE_NOT_NEEDED
        val manager = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // An app still sees its own services here.
        val running = manager.getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == MonitorService::class.java.name }
        return if (running) WIFI_STATUS_SERVICE_IS_RUNNING else WIFI_STATUS_SERVICE_NOT_RUNNING
    }
}

fun isPermissionOkay(context: Context): Boolean =
    ApplicationStatus.permissionStatus(context) == ApplicationStatus.PERMISSION_OKAY

fun isScanOkay(context: Context): Boolean =
    ApplicationStatus.scanStatus(context) == ApplicationStatus.SCAN_POSSIBLE

fun isLocationEnabled(context: Context): Boolean =
    ApplicationStatus.locationEnabledStatus(context) != ApplicationStatus.LOCATION_DISABLED

fun isServiceOkay(context: Context): Boolean =
    ApplicationStatus.wifiServiceStatus(context) != ApplicationStatus.WIFI_STATUS_SERVICE_NOT_RUNNING
