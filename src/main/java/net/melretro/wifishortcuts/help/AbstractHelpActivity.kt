package net.melretro.wifishortcuts.help

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.utils.ApplicationStatusPlugin
import net.melretro.wifishortcuts.utils.ApplicationStatusPlugin.DefaultClickListenerWithPopup
import net.melretro.wifishortcuts.utils.CopyrightPlugin
import net.melretro.wifishortcuts.utils.DialogActivityFacade
import net.melretro.wifishortcuts.utils.PermissionManager

abstract class AbstractHelpActivity : Activity() {

    private lateinit var appStatusPlugin: ApplicationStatusPlugin
    private lateinit var appStatusListener: DefaultClickListenerWithPopup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createContent()
    }

    private fun createContent() {
        val fromTitle = intent.getBooleanExtra(FROM_TITLE_EXTRA, false)
        DialogActivityFacade(this)
            .setTitle(title)
            .setContent(dialogContentResId)
            .let {
                CopyrightPlugin().showCopyright(it.content)
                wireAppStatus(it.content, fromTitle)
                onDialogViewInflated(it.content)
                // Either way the button returns RESULT_OK and closes the dialog.
                it.setPositiveButton(
                        if (fromTitle) android.R.string.ok else R.string.configDoNotShowAgain
                    ) {
                    if (!fromTitle) {
                        showHelpAgain(false)
                    }
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
    }

    protected open fun onDialogViewInflated(view: View) {
    }

    private fun wireAppStatus(content: ViewGroup, fromTitle: Boolean) {
        appStatusPlugin = ApplicationStatusPlugin(content)
        appStatusListener = object : DefaultClickListenerWithPopup(appStatusPlugin) {

            // Clicks are ignored while the status is OKAY; otherwise all location permissions are
            // requested again.
            override fun onPermissionClick(status: Int) {
                if (status == ApplicationStatusPlugin.OKAY) return
                PermissionManager.checkAllLocationPermissions(this@AbstractHelpActivity)
            }

            override fun onLocationEnableClick(status: Int) {
                if (status == ApplicationStatusPlugin.OKAY) return
                plugin.goLocationSettings(this@AbstractHelpActivity)
                // From the title the dialog closes with RESULT_CANCELED after opening location
                // settings; otherwise it stays open.
                if (fromTitle) {
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }
        }
        appStatusPlugin.updateStatus(appStatusListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for request code 123 refresh the status panel, and all other codes go to the
        // default handling.
        if (requestCode == DISCLOSURE_REQUEST) {
            appStatusPlugin.updateStatus(appStatusListener)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    protected abstract val dialogContentResId: Int

    protected abstract fun showHelpAgain(enable: Boolean)

    companion object {
        const val FROM_TITLE_EXTRA = "FROM_TITLE"
        private const val DISCLOSURE_REQUEST = 123
    }
}
