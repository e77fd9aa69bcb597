package net.melretro.wifishortcuts.services

import android.content.Context
import android.graphics.Rect
import android.os.Looper

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.legacy.ToastCompat
import net.melretro.wifishortcuts.utils.WifiConnection

class ActionHandler(
    private val context: Context,
    private val toastFactory: ToastCompat.ToastFactory = ToastCompat.defaultToastFactory
) {

    companion object {
        private val LOG = LoggerManager.logFor(ActionHandler::class.java)
    }


    private var wifiConn = WifiConnection(context)


    // Public

    fun runShortcut(shortcut: Shortcut, sourceBounds: Rect?) {

        // Falling out of this block means enable, scan and connect: wifi off, turnOffFirst set, or
        // the network out of range.
        when {
            !wifiConn.isEnabled -> {}


            // Already connected to the shortcut's wifi network

            // If settings say turn off, then disable
            // Otherwise toast that we're already connected to the network
            wifiConn.linkInfo.ssid == shortcut.ssid -> {
                if (shortcut.turnWifiOff) {
                    disable()
                } else {
                    val msg = ShortcutService.getShortcutMessage(context, shortcut, R.string.alreadyConnected)
                    ToastCompat.showToast(context, msg, toastFactory)
                }
                return
            }


            // Already enabled, and we're not forcing a disable

            !shortcut.turnOffFirst -> {
                val resultMsg = wifiConn.connectTo(shortcut.ssid)

                // Out of range falls through so a scan can run before retrying. Any other result,
                // success or failure, is shown and ends the run.
                if (resultMsg != R.string.outOfRange) {
                    val msg = ShortcutService.getShortcutMessage(context, shortcut, resultMsg)
                    ToastCompat.showToast(context, msg, toastFactory)
                    return
                }
            }
        }


        // On the main thread, hand the enable and connect off to the service
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val intent = ShortcutService.createEnableAndConnectIntent(context, shortcut, sourceBounds)
            try {
                context.startService(intent)
            } catch (e: IllegalStateException) {
                e.printStackTrace()

                // Fall back to enabling and connecting directly, on a thread of its own, since
                // it sleeps and waits for a scan that the main thread must deliver
                Thread { enableAndConnect(shortcut) }.start()
            }
        }

        else {
            enableAndConnect(shortcut)
        }
    }

    private fun alreadyConnectedTo(ssid: String) =
        wifiConn.isEnabled && wifiConn.linkInfo.ssid == ssid


    /**
     * Blocks for up to 3 seconds of sleeps plus the scan timeout.
     */
    fun enableAndConnect(shortcut: Shortcut) {

        if (shortcut.turnOffFirst && wifiConn.isEnabled) {
            disable()
            Thread.sleep(1500)  // To encourage disconnect before connect
        }

        // Re-reads the enabled state, so wifi just disabled for turnOffFirst is turned back on
        // here.
        if (!wifiConn.isEnabled) {
            enable()
            Thread.sleep(1500)  // To encourage scan before connect
        }


        // Scan on a separate thread, bounded by a timeout

        val executor = Executors.newSingleThreadExecutor()
        val futureSsidVisible = executor.submit(ScanCallable(context, wifiConn, toastFactory))
        // Its thread ends once the scan is done.
        executor.shutdown()

        val timeout = context.resources
                .getInteger(R.integer.scanFutureTimeout)
                .toLong()

        try {
            // The result is only logged. The connect runs whether the scan returned true or false
            // or timed out. Other exceptions from get() propagate.
            val scanOkay = futureSsidVisible[timeout, TimeUnit.SECONDS]
            LOG.i { "enableAndConnect: scanOkay=$scanOkay" }

        } catch(e: TimeoutException) {
            e.printStackTrace()
            ToastCompat.showToast(context, R.string.scanTimeout, toastFactory)
        }

        // A fresh WifiConnection reads the networks that the scan found
        wifiConn = WifiConnection(context)

        attemptConnect(shortcut)
    }

    fun enable(): Boolean {
        LOG.d { "enable()" }
        ToastCompat.showToast(context, R.string.enablingWifi, toastFactory)

        if (!wifiConn.wifiManager.setWifiEnabled(true)) {
            ToastCompat.showToast(context, R.string.cannotEnableWifi, toastFactory)
            return false
        }

        return true
    }

    private fun attemptConnect(shortcut: Shortcut) {

        // Checked again because enabling or scanning may already have joined the network.
        if (alreadyConnectedTo(shortcut.ssid)) {
            LOG.d { "attemptConnect: already connected" }

            // Already connected to the shortcut's network
            val toastMsg = ShortcutService.getShortcutMessage(context, shortcut, R.string.connectedTo)
            ToastCompat.showToast(context, toastMsg, toastFactory)
        }

        else {
            // Connect to the appropriate SSID
            LOG.i { "attemptConnect: connecting..." }
            val resultMsg = wifiConn.connectTo(shortcut.ssid)
            val toastMsg = ShortcutService.getShortcutMessage(context, shortcut, resultMsg)
            ToastCompat.showToast(context, toastMsg, toastFactory)
        }
    }

    fun disable(): Boolean {

        LOG.d { "disable()" }
        ToastCompat.showToast(context, R.string.disablingWifi, toastFactory)

        if (!wifiConn.wifiManager.setWifiEnabled(false)) {
            ToastCompat.showToast(context, R.string.cannotDisableWifi, toastFactory)
            return false
        }

        return true
    }

    fun toggle(): Boolean {

        val enabled = WifiConnection(context).isEnabled

        // Returns the state before toggling, not whether the enable or disable call succeeded.
        if (!enabled) {
            enable()
            return false
        }

        else {
            disable()
            return true
        }
    }
}
