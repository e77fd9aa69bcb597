/*
 * Requests and checks Android runtime permissions for storage, foreground location and background
 * location. Each request method builds a Request with rationale and settings-dialog strings and
 * passes it to PermissionChecker.request. The outcome comes back through onResult, which turns the
 * caller's Boolean lambda into a PermissionChecker.OnResultHandler. The is…Granted methods only
 * query the context and never prompt. Background location is asked for only after foreground
 * location is granted, and it counts as granted before Android Q.
 */
package net.melretro.wifishortcuts.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import net.melretro.core.Versions
import net.melretro.permlib.PermissionChecker
import net.melretro.permlib.Request
import net.melretro.wifishortcuts.R

object PermissionManager {
    // Storage
    fun checkStoragePermission(activity: Activity, handler: (Boolean) -> Unit) {
        PermissionChecker.request(
            Request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .setRationale(R.string.permWriteStorageRationale)
                .setRationaleDialogTitle(R.string.permStorageRationaleTitle)
                .setSettingsDialogTitle(R.string.permStorageRationaleTitle)
                .setSettingsText(R.string.permGoToSettingsText)
                .setSettingsDialogMessage(R.string.permGoToSettingsMessage),
            onResult(handler)
        )
    }


    /**
     * Only reads the current grant state and shows no dialog; unlike the location checks it has no
     * version shortcut.
     */
    fun isStoragePermissionGranted(context: Context): Boolean {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }
    // Location
    fun checkAllLocationPermissions(activity: Activity): Boolean {
        // isOkay changes only inside the handlers, so the result is true only when both requests
        // reported granted before PermissionChecker.request returned; otherwise it stays false.
        var isOkay = false
        checkLocationPermission(activity) { locPermissionGranted ->
            if (locPermissionGranted) {
                // The background request is made only after the foreground request reports
                // granted.
                checkBackgroundLocationPermission(activity) { bkgPermissionGranted ->
                    isOkay = bkgPermissionGranted
                }
            }
        }
        return isOkay
    }

    fun checkLocationPermission(activity: Activity, handler: (Boolean) -> Unit) {
        PermissionChecker.request(
            createLocationRequest(activity),
            onResult(handler)
        )
    }

    fun isLocationPermissionGranted(context: Context): Boolean {
        // Runtime permissions only exist from Marshmallow on
        if (Versions.isLessThanMarshmallow()) return true
        // Only coarse location is checked, which is the permission createLocationRequest asks for.
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun createLocationRequest(activity: Activity): Request {
        // Any status other than LOCATION_ENABLE_NOT_NEEDED means the location setting matters, so
        // an extra paragraph is added to the rationale.
        val locationSettingNeeded = ApplicationStatus.locationEnabledStatus(activity) !=
                ApplicationStatus.LOCATION_ENABLE_NOT_NEEDED
        var rationale = activity.getString(
            if (!Versions.isQOrGreater()) R.string.permLocationRationale_PreQ
            else R.string.permLocationRationale_Q
        )
        if (locationSettingNeeded) {
            // trimIndent drops the blank first and last lines and the common tab indent, leaving
            // two newlines before the text, so it follows the rationale after one empty line.
            rationale += """


				${activity.getString(R.string.permLocationEnabledRationale_Oreo)}
				""".trimIndent()
        }
        return Request(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
            .setRationale(rationale)
            .setRationaleDialogTitle(R.string.permLocationRationaleTitle)
            .setSettingsDialogTitle(R.string.permLocationRationaleTitle)
            .setSettingsText(R.string.permGoToSettingsText)
            .setSettingsDialogMessage(R.string.permGoToSettingsMessage)
    }

    fun checkBackgroundLocationPermission(activity: Activity, handler: (Boolean) -> Unit) {
        if (Versions.isQOrGreater()) {
            PermissionChecker.request(
                createBackgroundLocationRequest(activity),
                onResult(handler)
            )
        } else {
            // ACCESS_BACKGROUND_LOCATION only exists from Q on, so the handler is called at once,
            // synchronously, with true.
            handler(true)
        }
    }

    fun isBackgroundLocationPermissionGranted(context: Context): Boolean {
        if (!Versions.isQOrGreater()) return true
        return context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun createBackgroundLocationRequest(activity: Activity): Request {
        val rationale =
            activity.getString(R.string.permBackgroundLocationRationale)
        return Request(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            .setRationale(rationale)
            .setRationaleDialogTitle(R.string.permBackgroundLocationRationaleTitle)
            .setSettingsDialogTitle(R.string.permBackgroundLocationRationaleTitle)
            .setSettingsText(R.string.permGoToSettingsText)
            .setSettingsDialogMessage(R.string.permGoToSettingsMessage)
    }
}

/**
 * Adapts a Boolean lambda to PermissionChecker's callback and drops the Request, so callers see
 * only the granted flag.
 */
fun onResult(handler: (Boolean) -> Unit): PermissionChecker.OnResultHandler {
    return object : PermissionChecker.OnResultHandler {
        override fun onResult(request: Request, granted: Boolean) {
            handler(granted)
        }
    }
}
