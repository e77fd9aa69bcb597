package net.melretro.permlib

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import java.util.ArrayList

object PermissionChecker {

    interface OnResultHandler {

        fun onResult(request: Request, granted: Boolean)

    }

    /**
     * Asks for one permission. A grant reports true; a denial or a "never ask again" block both
     * report false.
     */
    @JvmStatic
    fun request(request: Request, resultHandler: OnResultHandler) {

        // A rationale must be set on the request first, for example through setRationale; null or
        // empty throws before any dialog is shown.
        if (request.getRationale().isNullOrEmpty()) {
            throw IllegalArgumentException("Rationale required.")
        }

        Permissions.check(request.activity, arrayOf(request.permission), request.getRationale(),
                request.options, object : PermissionHandler() {

            override fun onGranted() {
                resultHandler.onResult(request, true)
            }

            override fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {
                resultHandler.onResult(request, false)
            }

            /**
             * Returning false will block the permissions because of 'never ask again'.
             *
             * @param context           context
             * @param blockedList       list of blocked permissions
             */
            override fun onBlocked(context: Context?, blockedList: ArrayList<String>): Boolean {

                // A block is reported to the caller the same way as a denial.
                resultHandler.onResult(request, false)

                //if returning true, this will go to settings if they allowed sending to settings
                return false
            }

            /**
             * Called right when the permissions are blocked and the above methods are not called
             *
             * @param context               context
             * @param justBlockedList       list of permissions just being blocked
             * @param deniedPermissions     list of permissions that are denied
             */
            override fun onJustBlocked(context: Context, justBlockedList: ArrayList<String>, deniedPermissions: ArrayList<String>) {
                super.onJustBlocked(context, justBlockedList, deniedPermissions)
            }

        })
    }

    @JvmStatic
    fun isPermissionGranted(context: Context, permission: String): Boolean {
        // Before Marshmallow permissions are granted at install, so there is no runtime check.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true
        } else context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    }

    /**
     * Ready-made storage request with the rationale and settings texts filled in; it can go
     * straight to request.
     */
    @JvmStatic
    fun createStorageRequest(activity: Activity) = Request(activity, permission = Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .setRationale(R.string.permWriteStorageRationale)
            .setRationaleDialogTitle(R.string.permRationaleTitle)
            .setSettingsDialogTitle(R.string.permGoToSettingsTitle)
            .setSettingsText(R.string.permGoToSettingsText)
            .setSettingsDialogMessage(R.string.permGoToSettingsMessage)

}
