/*
 * Runs Wi‑Fi shortcut actions on the IntentService worker thread. The companion builds explicit
 * intents whose action selects the operation and whose EXTRA_SHORTCUT holds a shortcut serialized
 * by toParsableString. onHandleIntent maps each action back to an ActionHandler call, turning that
 * string back into a Shortcut with Shortcut.parse. The companion also formats shortcut messages
 * for toasts.
 */
package net.melretro.wifishortcuts.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.utils.CustomToastFactory

class ShortcutService : IntentService(TAG) {

    override fun onHandleIntent(intent: Intent) {
        // The toast factory gets a lambda returning the intent's sourceBounds, which is null when
        // the sender set none.
        val handler = ActionHandler(this, CustomToastFactory { intent.sourceBounds })

        // An intent without an action throws here, and an unknown action matches no branch and
        // does nothing.
        when (intent.action!!) {

            ACTION_ENABLE_AND_CONNECT -> {
                // The extra is assigned to a non-null String, so an intent missing it fails here.
                val shortcutStr: String = intent.getStringExtra(EXTRA_SHORTCUT)
                handler.enableAndConnect(Shortcut.parse(shortcutStr))
            }

            ACTION_TOGGLE_WIFI -> handler.toggle()
            ACTION_ENABLE_WIFI -> handler.enable()
            ACTION_DISABLE_WIFI -> handler.disable()

            ACTION_RUN_SHORTCUT -> {
                val shortcutStr: String = intent.getStringExtra(EXTRA_SHORTCUT)
                handler.runShortcut(Shortcut.parse(shortcutStr), intent.sourceBounds)
            }
        }
    }

    companion object {
        private val TAG = ShortcutService::class.java.simpleName

        private const val ACTION_ENABLE_AND_CONNECT = "ACTION_ENABLE_AND_CONNECT"

        private const val ACTION_TOGGLE_WIFI = "ACTION_TOGGLE_WIFI"
        private const val ACTION_ENABLE_WIFI = "ACTION_ENABLE_WIFI"
        private const val ACTION_DISABLE_WIFI = "ACTION_DISABLE_WIFI"

        private const val ACTION_RUN_SHORTCUT = "ACTION_RUN_SHORTCUT"
        const val EXTRA_SHORTCUT = "EXTRA_SHORTCUT"

        fun createRunShortcutIntent(context: Context?, shortcut: Shortcut): Intent {
            return Intent(context, ShortcutService::class.java).apply {
                action = ACTION_RUN_SHORTCUT
                putExtra(EXTRA_SHORTCUT, shortcut.toParsableString())
            }
        }

        fun createEnableAndConnectIntent(context: Context, shortcut: Shortcut, sourceBounds: Rect?): Intent {
            return Intent(context, ShortcutService::class.java).apply {
                // Bounds are set only when given; otherwise the intent keeps none.
                if (sourceBounds != null) {
                    this.sourceBounds = sourceBounds
                }
                action = ACTION_ENABLE_AND_CONNECT
                putExtra(EXTRA_SHORTCUT, shortcut.toParsableString())
            }
        }

        fun createEnableWiFiIntent(context: Context, enable: Boolean): Intent {
            return Intent(context, ShortcutService::class.java).apply {
                action = if (enable) ACTION_ENABLE_WIFI else ACTION_DISABLE_WIFI
            }
        }

        fun createToggleWiFiIntent(context: Context?): Intent {
            return Intent(context, ShortcutService::class.java).apply {
                action = ACTION_TOGGLE_WIFI
            }
        }

        fun getShortcutMessage(c: Context, s: Shortcut, resId: Int): String {
            // Delegates with the shortcut's ssid and label.
            return getShortcutMessage(c, s.ssid, s.label, resId)
        }

        /**
         * When the label equals the SSID ignoring case, for example label "home" and SSID "HOME",
         * the SSID part is empty. Otherwise it becomes "(ssid)", prefixed by a newline unless
         * R.bool.isLarge is true. The label and this part fill resId's two format arguments.
         */
        @JvmStatic
        fun getShortcutMessage(c: Context, ssid: String, label: String, resId: Int): String {
            val labelEqualsSsid: Boolean = label.equals(ssid, ignoreCase = true)
            val _ssid: String = if (labelEqualsSsid) "" else ssid
            val _ssidFmt: String = if (_ssid == "") "" else (if (c.resources.getBoolean(R.bool.isLarge)) "" else "\n")+"("+_ssid+")"
            return c.getString(resId, label, _ssidFmt)
        }

    }

}
