/*
 * Starts a Wi‑Fi scan and blocks the calling thread until a scan-results receiver reports
 * completion. The receiver's notifyWidgets hook sets completed and wakes the waiter through the
 * shared lock.
 */
package net.melretro.wifishortcuts.services

import android.content.Context
import java.util.concurrent.Callable
import net.melretro.wifishortcuts.legacy.ToastCompat
import net.melretro.wifishortcuts.receivers.ScanResultsReceiver
import net.melretro.wifishortcuts.utils.WifiConnection

class ScanCallable internal constructor(val context: Context,
                                        val wifiConn: WifiConnection,
                                        private val toastFactory: ToastCompat.ToastFactory) : Callable<Boolean> {

    /**
     * Guarded by lock; written by the receiver callback and read by the waiting thread.
     */
    private var completed = false
    private val lock: Any = Any()

    override fun call(): Boolean {
        val tag: String = ScanCallable::class.java.simpleName
        val rx: ScanResultsReceiver = object : ScanResultsReceiver(tag) {
            override fun notifyWidgets(context: Context) {
                synchronized(lock) {
                    completed = true
                    (lock as java.lang.Object).notify()
                }
            }
        }

        val result: Pair<Boolean, Int> = wifiConn.initiateScan(rx)
        ToastCompat.showToast(context, result.second, toastFactory)

        // If the scan could not start, returns at once without waiting.
        if (!result.first) return false

        try {
            synchronized(lock) {
                // Loops so a spurious wakeup can't end the wait before the callback runs.
                while (!completed) {
                    (lock as java.lang.Object).wait()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            // Runs even when the wait throws.
            context.unregisterReceiver(rx)
        }
        // False if the wait was interrupted before the callback fired.
        return completed
    }

}
