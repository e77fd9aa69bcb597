/*
 * Turns a launch intent into one action and then finishes, showing no screen of its own. onCreate
 * checks extras in a fixed order: a show-details extra forwards to WifiDetailsActivity, a
 * wifi-settings extra opens the system Wi-Fi settings, and anything else is parsed into a Shortcut
 * that ActionHandler runs, after first adding an open network if asked. The companion factories
 * write the same extra keys that onCreate reads, so a key changed on one side must change on the
 * other. Every path through onCreate ends in finish.
 */
package net.melretro.wifishortcuts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import net.melretro.core.Versions
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.legacy.ToastCompat
import net.melretro.wifishortcuts.legacy.Utils
import net.melretro.wifishortcuts.services.ActionHandler
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.CustomToastFactory
import net.melretro.wifishortcuts.utils.WifiConnection
import net.melretro.wifishortcuts.utils.startWifiSettings

class ConnectActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // handle details
        if (intent.hasExtra(EXTRA_ACTION_SHOW_DETAILS)) {
            val ssid = intent.getStringExtra(EXTRA_ACTION_SHOW_DETAILS)
            // Intent.sourceBounds, when the sender set it, is passed on unchanged so the details
            // screen gets the same origin rectangle.
            val detailsIntent = WifiDetailsActivity.createIntent(this, ssid, intent.sourceBounds)
            startActivity(detailsIntent)
            finish()
            return
        }

        // handle settings
        if (intent.hasExtra(EXTRA_ACTION_WIFI_SETTINGS)) {
            startWifiSettings(this)
            finish()
            return
        }

        // handle regular connection to ssid or open network name
        val parcel = intent.getStringExtra("EXTRA_SHORTCUT")
        // The string read here is the one createConnectToIntent and createConnectToOpenIntent
        // write with toParsableString.
        val shortcut = Shortcut.parse(parcel)

        // A blank or missing SSID ends here with a toast, before any connection attempt or handler
        // is created.
        // Alias stores a blank SSID as "<unknown ssid>", which isValid rejects.
        if (Utils.isNullOrEmpty(shortcut.ssid) || !shortcut.isValid()) {
            ToastCompat.showToast(this, R.string.emptySSID)
            finish()
            return
        }

        LOG.i { "onCreate: ssid=${shortcut.ssid}" }

        // The toast factory receives a lambda, so sourceBounds is read each time the factory calls
        // it rather than here.
        val actionHandler = ActionHandler(this, CustomToastFactory{ intent.sourceBounds })

        // On Android Q and later, each connect launch also opens this notice until it has been
        // dismissed with do-not-show-again in MainActivity. The connection attempt below still
        // goes ahead.
        if (Versions.isQOrGreater() && !AppPreferences.getInstance().hasWifiFirstNoticeBeenShown()) {
            startActivity(MainActivity.createCantConnectIntent(this))
        }
        if (intent.hasExtra(EXTRA_ACTION_CONNECT_TO_OPEN)) {
            // connect to open network
            val okay = WifiConnection(this).addOpenNetwork(shortcut.ssid)
            LOG.i { "onCreate: create open ssid ${shortcut.ssid} okay=$okay" }
            // A failed add skips runShortcut entirely and falls back to the system Wi-Fi settings.
            if (!okay) {
                // let's send them to android wifi settings
                startWifiSettings(this)
                finish()
                return
            }
        }

        actionHandler.runShortcut(shortcut, sourceBounds = intent.sourceBounds)
        finish()
    }

    companion object {

        private val LOG = LoggerManager.logFor(ConnectActivity::class.java)

        const val EXTRA_ACTION_SHOW_DETAILS = "ACTION_SHOW_DETAILS"
        const val EXTRA_ACTION_WIFI_SETTINGS = "ACTION_WIFI_SETTINGS"
        const val EXTRA_ACTION_CONNECT_TO_OPEN = "ACTION_CONNECT_TO_OPEN"

        /**
         * Every factory starts from this explicit ACTION_VIEW intent. With no extras at all,
         * onCreate falls through to the shortcut path.
         */
        fun createIntent(context: Context): Intent {
            return Intent().apply {
                setClass(context, ConnectActivity::class.java)
                action = Intent.ACTION_VIEW
            }
        }

        fun createConnectToIntent(context: Context, shortcut: Shortcut): Intent {
            return createIntent(context).apply {
                putExtra("EXTRA_SHORTCUT", shortcut.toParsableString())
            }
        }

        fun createConnectToOpenIntent(context: Context, shortcut: Shortcut): Intent {
            return createIntent(context).apply {
                // onCreate only tests whether the key is present, so the empty value carries no
                // meaning.
                putExtra(EXTRA_ACTION_CONNECT_TO_OPEN, "")
                putExtra("EXTRA_SHORTCUT", shortcut.toParsableString())
            }
        }

        fun createShowDetailsIntent(context: Context, ssid: String?): Intent {
            return createIntent(context).apply {
                // A null ssid still stores the key, so hasExtra is true and onCreate takes the
                // details path with a null SSID.
                putExtra(EXTRA_ACTION_SHOW_DETAILS, ssid)
            }
        }

        fun createWifiSettingsIntent(context: Context): Intent {
            return createIntent(context).apply {
                putExtra(EXTRA_ACTION_WIFI_SETTINGS, "")
            }
        }
    }
}
