// Stand-in for com.nabinbhandari.android:permissions (not served): a transparent activity that
// shows the rationale when Android asks for one, requests the permissions and reports the answer.
package com.nabinbhandari.android.permissions

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import java.util.ArrayList

class PermissionsActivity : Activity() {

    private var askedBefore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pending = Permissions.pending ?: return finish()
        // A rationale is due only for permissions that were denied before without being blocked.
        askedBefore = pending.permissions.any { shouldShowRequestPermissionRationale(it) }
        if (askedBefore && pending.rationale != null) {
            AlertDialog.Builder(this)
                .setTitle(pending.options.rationaleTitle)
                .setMessage(pending.rationale)
                .setPositiveButton(android.R.string.ok) { _, _ -> requestPermissions(pending.permissions, REQUEST_CODE) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> finishWith { it.onDenied(pending.context, ArrayList(pending.permissions.asList())) } }
                .setCancelable(false)
                .show()
        } else {
            requestPermissions(pending.permissions, REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val pending = Permissions.pending ?: return finish()
        val denied = ArrayList(permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED })
        if (denied.isEmpty()) return finishWith { it.onGranted() }
        val blocked = ArrayList(denied.filter { !shouldShowRequestPermissionRationale(it) })
        when {
            blocked.isEmpty() -> finishWith { it.onDenied(pending.context, denied) }
            askedBefore -> finishWith { it.onJustBlocked(pending.context, blocked, denied) }
            pending.handler.onBlocked(pending.context, blocked) && pending.options.toSettings -> showSettingsDialog(pending)
            else -> finishWith {}
        }
    }

    private fun showSettingsDialog(pending: Permissions.Pending) {
        Permissions.pending = null
        AlertDialog.Builder(this)
            .setTitle(pending.options.settingsTitle)
            .setMessage(pending.options.settingsMessage)
            .setPositiveButton(pending.options.settingsButton ?: getString(android.R.string.ok)) { _, _ ->
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { finish() }
            .show()
    }

    private fun finishWith(report: (PermissionHandler) -> Unit) {
        val handler = Permissions.pending?.handler
        Permissions.pending = null
        finish()
        handler?.let(report)
    }

    companion object {
        private const val REQUEST_CODE = 1
    }
}
