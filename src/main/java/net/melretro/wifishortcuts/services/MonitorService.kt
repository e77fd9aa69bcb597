/*
 * Keeps receivers for Wi-Fi state, scan results, user presence and location mode active. On Nougat
 * and above, start launches this service. The service goes foreground with a minimum-priority
 * notification, registers the receivers in code in onCreate, and unregisters them in onDestroy.
 * Below Nougat no service is started, and start and stop instead enable or disable three receiver
 * components through the package manager. Calls to start and stop are serialized on the companion
 * object.
 */
package net.melretro.wifishortcuts.services

import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import net.melretro.core.Versions
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.MainActivity
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.receivers.LocationModeReceiver
import net.melretro.wifishortcuts.receivers.ScanResultsReceiver
import net.melretro.wifishortcuts.receivers.UserPresentReceiver
import net.melretro.wifishortcuts.receivers.WifiStateReceiver
import net.melretro.wifishortcuts.utils.isServiceOkay

class MonitorService : Service() {

    private val wifiStateReceiver = WifiStateReceiver()
    private val scanResultsReceiver = ScanResultsReceiver(MonitorService::class.java.simpleName)
    private val userPresentReceiver = UserPresentReceiver()
    private val locationModeReceiver = LocationModeReceiver()

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * The receivers are registered in onCreate rather than in onStartCommand, so repeated start
     * requests to a running instance do not register them twice.
     */
    override fun onCreate() {
        super.onCreate()
        startReceivers()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system is asked to recreate the service after killing it. The intent is ignored
        // because all setup happens in onCreate.
        return Service.START_STICKY_COMPATIBILITY
    }

    override fun onDestroy() {
        stopReceivers()
        stopForeground(true)
        super.onDestroy()
    }

    private fun startReceivers() {
        LOG.i { "startReceivers" }
        // goForeground runs before any registration, because a service launched with
        // startForegroundService on Oreo and above must call startForeground soon after starting.
        goForeground()
        registerReceiver(wifiStateReceiver, WifiStateReceiver.createIntentFilter())
        registerReceiver(scanResultsReceiver, ScanResultsReceiver.createIntentFilter())
        var filter = IntentFilter()
        filter.addAction(Intent.ACTION_USER_PRESENT)
        registerReceiver(userPresentReceiver, filter)

        // The location mode receiver is only registered on Oreo 27 or later.
        if (Versions.isOreo27OrGreater()) {
            filter = IntentFilter()
            filter.addAction(LocationManager.MODE_CHANGED_ACTION)
            registerReceiver(locationModeReceiver, filter)
        }
    }

    private fun goForeground() {
        val pendingIntent: PendingIntent =
            Intent(this, MainActivity::class.java).let { notificationIntent ->
                PendingIntent.getActivity(this, 0, notificationIntent, 0)
            }

        val notification = NotificationCompat
            .Builder(this, getString(R.string.wifiStatusServiceChannelId))
            .setContentTitle(getText(R.string.statusServiceNotificationTitle))
            .setContentText(getText(R.string.statusServiceNotificationBody))
            .setSmallIcon(R.drawable.ic_notify)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(pendingIntent)
            .build()

        startForeground(FOREGROUND_NOTIFICATION_ID, notification)
        LOG.i { "goForeground" }
    }

    private fun stopReceivers() {
        LOG.i { "stopReceivers" }
        // Each unregister is wrapped on its own, so the exception for a receiver that was never
        // registered does not stop the others from being removed. An example is the location
        // receiver below Oreo 27.
        runCatching {  unregisterReceiver(wifiStateReceiver) }
        runCatching {  unregisterReceiver(scanResultsReceiver) }
        runCatching {  unregisterReceiver(userPresentReceiver) }
        runCatching {  unregisterReceiver(locationModeReceiver) }
    }

    companion object {
        private val LOG = LoggerManager.logFor(MonitorService::class.java)

        private const val FOREGROUND_NOTIFICATION_ID = 40123

        /**
         * Changes the component's enabled state without killing the app, and uses the application
         * context to build the ComponentName.
         */
        private fun enable(context: Context, clazz: Class<*>) {
            val ctx = context.applicationContext
            context.packageManager.setComponentEnabledSetting(
                ComponentName(ctx, clazz),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        fun disable(context: Context, clazz: Class<*>) {
            // Throws IllegalStateException on Nougat and above. Within this file it is only
            // reached through stopBelowNougat, after the version check in stop.
            check(Versions.isLessThanNougat()) { "Cannot use this method Nougat and above." }
            val ctx = context.applicationContext
            context.packageManager.setComponentEnabledSetting(
                ComponentName(ctx, clazz),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
            LOG.d { "disable" }
        }

        @Synchronized
        fun start(context: Context, source: String) {
            if (Versions.isLessThanNougat()) {
                startBelowNougat(context, source)
            } else {
                // When isServiceOkay returns true nothing happens here, not even the log line.
                if (!isServiceOkay(context)) {
                    LOG.i { "start: source=$source" }
                    val intent = Intent(context.applicationContext,
                        MonitorService::class.java)
                    // The component is set to enabled before the start call is made.
                    enable(context, MonitorService::class.java)
                    // Below Oreo a plain startService is used. From Oreo on,
                    // startForegroundService is used, matching the startForeground call in
                    // goForeground.
                    if (Versions.isLessThanOreo()) {
                        context.applicationContext.startService(intent)
                    } else {
                        context.applicationContext.startForegroundService(intent)
                    }
                }
            }
        }

        private fun startBelowNougat(context: Context, source: String) {
            LOG.i { "startBelowNougat: source=$source" }
            enable(context, WifiStateReceiver::class.java)
            enable(context, UserPresentReceiver::class.java)
            enable(context, ScanResultsReceiver::class.java)
        }

        @Synchronized
        fun stop(context: Context) {
            if (Versions.isLessThanNougat()) {
                stopBelowNougat(context)
            } else {
                LOG.i { "stop" }
                // Any exception from stopService is swallowed, so stop does not throw on this
                // path.
                try {
                    val intent = Intent(context.applicationContext,
                        MonitorService::class.java)
                    context.applicationContext.stopService(intent)
                } catch (ignored: Exception) {
                }
            }
        }

        /**
         * Disables the same three receivers that startBelowNougat enables. The location mode
         * receiver is not part of this path.
         */
        private fun stopBelowNougat(context: Context) {
            LOG.i { "stopBelowNougat" }
            disable(context, WifiStateReceiver::class.java)
            disable(context, UserPresentReceiver::class.java)
            disable(context, ScanResultsReceiver::class.java)
        }
    }
}
