// Stand-in for com.nabinbhandari.android:permissions, which Maven Central does not serve: checks
// permissions and, when some are missing, asks Android through PermissionsActivity.
package com.nabinbhandari.android.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object Permissions {

    /** The dialog texts and whether a blocked permission may lead to the app's settings. */
    class Options {
        internal var rationaleTitle: String? = null
        internal var settingsTitle: String? = null
        internal var settingsMessage: String? = null
        internal var settingsButton: String? = null
        internal var toSettings = true

        fun setRationaleDialogTitle(text: String) = apply { rationaleTitle = text }
        fun setSettingsDialogTitle(text: String) = apply { settingsTitle = text }
        fun setSettingsDialogMessage(text: String) = apply { settingsMessage = text }
        fun setSettingsText(text: String) = apply { settingsButton = text }
        fun sendDontAskAgainToSettings(send: Boolean) = apply { toSettings = send }
    }

    internal class Pending(
        val context: Context, val permissions: Array<String>, val rationale: String?,
        val options: Options, val handler: PermissionHandler)

    /** The request that PermissionsActivity serves; one at a time. */
    internal var pending: Pending? = null

    @JvmStatic
    fun check(context: Context, permissions: Array<String>, rationale: String?, options: Options?, handler: PermissionHandler) {
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            handler.onGranted()
            return
        }
        pending = Pending(context, permissions, rationale, options ?: Options(), handler)
        val intent = Intent(context, PermissionsActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
