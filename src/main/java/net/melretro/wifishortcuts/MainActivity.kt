/*
 * Launcher starts, with no action or ACTION_MAIN, are forwarded to MainActivityDialog; any other
 * action is dispatched to a notice dialog or a one-shot Wi-Fi action. Notice dialogs are built
 * through DialogActivityFacade and finish the activity only from their button or link callbacks,
 * while toggle and settings finish at once. The wifi-off-first and smart-network-switch notices
 * link to each other through their text views. The companion holds the action strings and the
 * intent builders that ConnectActivity and the notices use to reopen this activity.
 */
package net.melretro.wifishortcuts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.services.ActionHandler
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.CustomToastFactory
import net.melretro.wifishortcuts.utils.DialogActivityFacade
import net.melretro.wifishortcuts.utils.PermissionsHelpPlugin
import net.melretro.wifishortcuts.utils.startWifiSettings

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val action = intent.action
        if (action == null || Intent.ACTION_MAIN == action) {
            startActivity(Intent(this, MainActivityDialog::class.java))
            finish()
        } else {
            LOG.i { "onCreate: action=$action" }
            dispatchAction(action)
        }
    }

    private fun dispatchAction(action: String) {
        val actionHandler = ActionHandler(this, CustomToastFactory{ intent.sourceBounds })
        when(action) {
            ACTION_WIFI_OFF_FIRST_NOTICE -> showWifiOffFirstNotice()
            ACTION_WHATS_NEW -> showWhatsNew()
            // Toggling goes through ActionHandler, whose toasts use the launcher bounds read by
            // the factory lambda.
            ACTION_TOGGLE_WIFI -> {
                actionHandler.toggle()
                finish()
            }
            ACTION_WIFI_SETTINGS -> {
                startWifiSettings(this)
                finish()
            }
            ACTION_PERMISSIONS_HELP -> {
                showPermissionsHelp()
            }
            ACTION_SMART_NETWORK_SWITCH_NOTICE -> {
                showSmartNetworkSwitchNotice()
            }
        }
    }

    private fun showWhatsNew() {
        DialogActivityFacade(this)
            .setContent(R.layout.notice_whats_new)
            .setTitle(R.string.shortcutsWhatsNew)
            .useOkay { finish() }
    }

    private fun showWifiOffFirstNotice() {
        DialogActivityFacade(this)
            .setTitle(R.string.appName)
            .setContent(R.layout.notice_wifi_off_first)
            .setPositiveButton(R.string.configDoNotShowAgain) {
                // This persists the flag that ConnectActivity checks on Android Q and later, so
                // later connect launches no longer open this notice.
                AppPreferences.getInstance().saveWifiFirstNoticeShown(true)
                finish()
            }
            .content
            .findViewById<TextView>(R.id.noticeTextView)?.apply {
                // If the layout has no noticeTextView, the null-aware call leaves the text without
                // a listener. Otherwise tapping the text replaces this notice with the
                // smart-network-switch notice.
                this.setOnClickListener {
                    startActivity(createSmartNetworkSwitchIntent(this@MainActivity))
                    finish()
                }
            }
    }

    private fun showSmartNetworkSwitchNotice() {
        DialogActivityFacade(this)
            .setTitle(R.string.appName)
            .setContent(R.layout.notice_smart_network_switch)
            .useOkay { finish() }
            .content
            .findViewById<TextView>(R.id.noticeTextView)?.apply {
                // This is the reverse link: tapping this notice's text opens the wifi-off-first
                // notice through createCantConnectIntent.
                this.setOnClickListener {
                    startActivity(createCantConnectIntent(this@MainActivity))
                    finish()
                }
            }
    }

    /**
     * withContent hands the inflated layout view to PermissionsHelpPlugin, and the dialog finishes
     * only when okay is pressed.
     */
    private fun showPermissionsHelp() {
        DialogActivityFacade(this)
            .setContent(R.layout.notice_permission_help)
            .setTitle(R.string.permAboutTitle)
            .useOkay { finish() }
            .withContent { view ->
                PermissionsHelpPlugin(view).update(true)
            }
    }

    companion object {

        private val LOG = LoggerManager.logFor(MainActivity::class.java)

        /**
         * dispatchAction compares these strings exactly, so senders must use these constants.
         */
        const val ACTION_WHATS_NEW = "net.melretro.wifishortcuts.WHATS_NEW"
        const val ACTION_TOGGLE_WIFI = "net.melretro.wifishortcuts.TOGGLE_WIFI"
        const val ACTION_WIFI_SETTINGS = "net.melretro.wifishortcuts.WIFI_SETTINGS"
        const val ACTION_WIFI_OFF_FIRST_NOTICE = "net.melretro.wifishortcuts.WIFI_OFF_FIRST_NOTICE"
        const val ACTION_SMART_NETWORK_SWITCH_NOTICE = "net.melretro.wifishortcuts.SMART_NETWORK_SWITCH_NOTICE"
        const val ACTION_PERMISSIONS_HELP = "net.melretro.wifishortcuts.PERMISSIONS_HELP"

        fun createWhatsNewIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java).apply {
                action = ACTION_WHATS_NEW
            }
        }

        /**
         * Despite its name, this builds the wifi-off-first notice intent. ConnectActivity and the
         * smart-network-switch notice both launch it.
         */
        fun createCantConnectIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java).apply {
                action = ACTION_WIFI_OFF_FIRST_NOTICE
            }
        }

        fun createSmartNetworkSwitchIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java).apply {
                action = ACTION_SMART_NETWORK_SWITCH_NOTICE
            }
        }

        /**
         * No component is set, so the system picks an app to view the fixed web address.
         */
        fun createVideoIntent(): Intent {
            return Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/7FBUfzgvwLs"))
        }
    }
}
