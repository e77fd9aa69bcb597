package net.melretro.permlib

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

/**
 * Checks this process's own pid and uid. Unlike checkSelfPermission, checkPermission also exists
 * below Marshmallow.
 */
private fun Context.checkSelf(permission: String) = checkPermission(permission, Process.myPid(), Process.myUid())

/**
 * Determines whether the specified permission is granted at time of query.
 *
 * @param permission One of predefined permissions define in [android.Manifest]
 */
fun Context.hasPermission(permission: String): Boolean = checkSelf(permission) == PackageManager.PERMISSION_GRANTED

/**
 * Checks if the user have granted the required coarse location permission
 *
 * @return true if coarse location permission is granted
 */
fun Context.hasLocationPermission(): Boolean = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * Same permission that createStorageRequest asks for.
 */
fun Context.hasStoragePermission(): Boolean = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
