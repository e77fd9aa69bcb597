/*
 * Turns widget broadcasts into redrawn widget views and keeps each widget's stored settings and
 * size in step with the launcher. A refresh click, an options change or a Wi-Fi update is sorted
 * in onReceive into a broadcast source, and the stored Widget is loaded. The subclass's
 * buildRemoteViews then draws from WidgetParams, and the result is pushed to AppWidgetManager.
 * onUpdate redraws every stored widget and starts the monitor, onDisabled stops it once no widget
 * remains, and onRestored moves stored data to new ids. Subclasses supply buildRemoteViews and
 * newSizeType and use the PendingIntent helpers to wire clicks.
 */
package net.melretro.wifishortcuts.providers

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import java.util.Random
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.ConnectActivity
import net.melretro.wifishortcuts.MainActivity
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.ScanActivity
import net.melretro.wifishortcuts.WifiDetailsActivity
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.entities.WidgetSize
import net.melretro.wifishortcuts.entities.WifiState
import net.melretro.wifishortcuts.legacy.ToastCompat
import net.melretro.wifishortcuts.receivers.UserPresentReceiver
import net.melretro.wifishortcuts.services.MonitorService
import net.melretro.wifishortcuts.services.WidgetIntentService
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.createWidgetBroadcastIntent

abstract class AbstractWidgetProvider
    : AppWidgetProvider() {
    // Codes for why a redraw happens; onReceive picks one and hands it through WidgetParams so
    // buildRemoteViews can tell the cause apart.
    companion object {
        @JvmField
        val BROADCAST_SOURCE_UNKNOWN = 0

        @JvmField
        val BROADCAST_SOURCE_ON_UPDATE = 1

        @JvmField
        val BROADCAST_SOURCE_REFRESH = 2

        @JvmField
        val BROADCAST_SOURCE_WIFI = 3

        @JvmField
        val BROADCAST_SOURCE_RESIZE = 4

        /**
         * The refresh PendingIntent sends this action, and onReceive matches it, so the two must
         * stay the same string.
         */
        const val ACTION_REFRESH_CLICKED = "REFRESH_CLICKED"

        private val LOG = LoggerManager.logFor(AbstractWidgetProvider::class.java)
    }

    // Set at the start of onReceive and onUpdate; reading it before either has run throws, being
    // lateinit.
    protected lateinit var appWidgetManager: AppWidgetManager

    override fun onReceive(context: Context, intent: Intent) {
        appWidgetManager = AppWidgetManager.getInstance(context)
        // Any action not matched below leaves this UNKNOWN, which hands the broadcast to super so
        // AppWidgetProvider can dispatch it to onUpdate, onDeleted and the rest.
        var broadcastSource = BROADCAST_SOURCE_UNKNOWN
        // A broadcast with no action fails here with IllegalStateException.
        val action = checkNotNull(intent.action)
        // INVALID_APPWIDGET_ID is the default when the extra is missing, so it means "no widget".
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        when (action) {
            ACTION_REFRESH_CLICKED -> broadcastSource = BROADCAST_SOURCE_REFRESH
            // shouldResize also saves the new size, so an options change that does not alter the
            // size type still updates the stored baseline while drawing nothing.
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED -> {
                if (shouldResize(context, appWidgetManager, appWidgetId)) {
                    broadcastSource = BROADCAST_SOURCE_RESIZE
                }
            }
            WidgetIntentService.WIFI_STATE_AVAILABLE,
            WidgetIntentService.WIFI_SCAN_AVAILABLE -> broadcastSource = BROADCAST_SOURCE_WIFI
        }

        // A redraw needs both a real widget id and a known source; otherwise the framework's
        // default handling runs.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && broadcastSource != BROADCAST_SOURCE_UNKNOWN) {
            val widget = loadWidget(appWidgetId)
            if (widget == null) {
                LOG.w { "onReceive: widget=$appWidgetId NOT FOUND!" }
                // An id with no stored Widget is not drawn; the broadcast still reaches super.
                super.onReceive(context, intent)
                return
            }
            val wifiState: WifiState?
            val isFirst = intent.getBooleanExtra(WidgetIntentService.EXTRA_IS_FIRST, true)
            if (isFirst) {
                LOG.i { "onReceive: action=$action" }
            }
            // Null unless the sender attached a state; refresh and resize broadcasts here carry
            // none from this class.
            wifiState = intent.getParcelableExtra(WidgetIntentService.EXTRA_WIFI_STATE)
            val params = createParams(
                context,
                appWidgetId,
                widget,
                intent.action,
                broadcastSource,
                wifiState
            )
            var remoteViews: RemoteViews?
            try {
                remoteViews = buildRemoteViews(context, params)
            } catch (e: Exception) {
                e.printStackTrace()
                ToastCompat.showToast(
                    context,
                    R.string.configWidgetRemoteViewsError
                )
                return
            }

            if (remoteViews != null) {
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            } else {
                LOG.e { "onReceive: remoteViews=null" }
                ToastCompat.showToast(
                    context,
                    R.string.configWidgetRemoteViewsError
                )
            }

            // The widget is redrawn first; the scan screen then opens from the tapped widget's
            // bounds.
            if (broadcastSource == BROADCAST_SOURCE_REFRESH) {
                startRefresh(context, intent.sourceBounds, appWidgetId)
            }
        } else {
            LOG.d { "onReceive: skipped - action=$action or appWidgetId=$appWidgetId" }
            super.onReceive(context, intent)
        }
    }

    // Open so a subclass can read widgets from other storage; onReceive, onUpdate and shouldResize
    // all load through here.
    protected open fun loadWidget(appWidgetId: Int): Widget? {
        return AppPreferences.getInstance().loadWidget(appWidgetId)
    }

    protected abstract fun buildRemoteViews(context: Context, params: WidgetParams): RemoteViews?

    protected open fun startRefresh(context: Context, sourceBounds: Rect?, appWidgetId: Int) {
        // Passing sourceBounds lets the started activity know where on screen the widget was
        // tapped.
        val scanIntent = ScanActivity.createIntent(context, appWidgetId)
        scanIntent.sourceBounds = sourceBounds
        context.startActivity(scanIntent)
    }

    // Given how far the minimum size moved since the last stored size, and the thresholds from
    // resources, returns the size type to use; returning widget.sizeType means no redraw.
    protected abstract fun newSizeType(
        widget: Widget,
        widthDelta: Int,
        heightDelta: Int,
        widthThreshold: Int,
        heightThreshold: Int
    ): Int

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        this.appWidgetManager = appWidgetManager

        // Only checked for being above zero, to decide whether the monitor is started.
        var hasWidgets = 0
        for (appWidgetId in appWidgetIds) {
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                continue
            }

            // Ids without a stored Widget are skipped and neither drawn nor counted.
            val widget = loadWidget(appWidgetId) ?: continue

            hasWidgets++
            LOG.i { "onUpdate: appWidgetId=$appWidgetId" }

            // The current size becomes lastSize, so later resize deltas are measured from what
            // onUpdate drew.
            val appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val newSize = WidgetSize(context, appWidgetOptions)
            widget.lastSize = newSize

            AppPreferences.getInstance().saveWidget(appWidgetId, widget)

            val params = createParams(context, appWidgetId, widget, "onUpdate()", BROADCAST_SOURCE_ON_UPDATE, null)

            var remoteViews: RemoteViews?
            try {
                remoteViews = buildRemoteViews(context, params)
            } catch (e: Exception) {
                e.printStackTrace()
                ToastCompat.showToast(
                    context,
                    R.string.configWidgetRemoteViewsError
                )
                // One widget failing to build does not stop the others from being drawn.
                continue
            }

            if (remoteViews != null) {
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            } else {
                LOG.e { "onUpdate: remoteViews=null" }
                ToastCompat.showToast(
                    context,
                    R.string.configWidgetRemoteViewsError
                )
            }
        }

        // The monitor starts only when at least one stored widget was found.
        if (hasWidgets > 0) {
            startReceivers(context)
        }
    }

    protected open fun shouldResize(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ): Boolean {
        var shouldChange = false
        val widget = loadWidget(appWidgetId)
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && widget != null) {
            val lastSize = widget.lastSize
            val appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val newSize = WidgetSize(context, appWidgetOptions)

            // If the orientation changed, the current sizeType is kept but shouldChange stays
            // true, so the widget is redrawn anyway.
            var newSizeType = widget.sizeType
            // an orientation change always counts as a resize
            shouldChange = true
            if (lastSize.orientation == newSize.orientation) {
                // For example, a stored minimum of 110 x 40 and a new one of 250 x 40 give deltas
                // of 140 and 0, which newSizeType weighs against the thresholds.
                val deltaWidth = newSize.minSize.width - lastSize.minSize.width
                val deltaHeight = newSize.minSize.height - lastSize.minSize.height
                LOG.d { "shouldResize: deltas=$deltaWidth x $deltaHeight" }
                val widthThreshold = context.resources.getInteger(R.integer.widgetResizeWidthThreshold)
                val heightThreshold = context.resources.getInteger(R.integer.widgetResizeHeightThreshold)
                newSizeType = newSizeType(
                    widget,
                    deltaWidth,
                    deltaHeight,
                    widthThreshold,
                    heightThreshold
                )
                shouldChange = newSizeType != widget.sizeType
            }
            // Saved whether or not the type changed, so the next options change compares against
            // this size.
            widget.sizeType = newSizeType
            widget.lastSize = newSize

            AppPreferences.getInstance().saveWidget(appWidgetId, widget)
        }
        return shouldChange
    }

    protected open fun createParams(
        context: Context,
        appWidgetId: Int,
        widget: Widget,
        action: String?,
        broadcastSource: Int,
        wifiState: WifiState?
    ): WidgetParams {
        return WidgetParams(context, appWidgetId, widget, action, broadcastSource, wifiState)
    }

    protected open fun configBackground(
        context: Context,
        params: WidgetParams,
        remoteViews: RemoteViews
    ) {
        // RemoteViews calls these ImageView methods by name in the launcher's process: the color
        // tints the background, and the alpha sets its opacity.
        remoteViews.setInt(
            R.id.widgetBackgroundImageView,
            "setColorFilter",
            params.widget.backgroundColorInt
        )
        remoteViews.setInt(
            R.id.widgetBackgroundImageView,
            "setImageAlpha",
            params.widget.backgroundAlpha
        )
        // A fully transparent border color hides the border view rather than tinting it.
        if (params.widget.borderColorInt != Color.TRANSPARENT) {
            remoteViews.setViewVisibility(R.id.widgetBackgroundBorderImageView, View.VISIBLE)
            remoteViews.setInt(
                R.id.widgetBackgroundBorderImageView,
                "setColorFilter",
                params.widget.borderColorInt
            )
        } else {
            remoteViews.setViewVisibility(R.id.widgetBackgroundBorderImageView, View.GONE)
        }
    }

    protected fun createRefreshPendingIntent(context: Context, appWidgetId: Int): PendingIntent? {
        val refreshIntent = createWidgetBroadcastIntent(
            context,
            Intent(ACTION_REFRESH_CLICKED),
            appWidgetId
        )
        if (refreshIntent != null) {
            // The widget id as request code gives each widget its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the extras of one already there.
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            if (refreshPendingIntent != null) {
                return refreshPendingIntent
            }
        }

        // Reached when createWidgetBroadcastIntent gives null or no PendingIntent comes back;
        // callers must then cope with a null.
        LOG.w { "createRefreshPendingIntent: PROVIDER NOT FOUND for appWidgetId $appWidgetId" }

        return null
    }

    protected fun createMainActivityPendingIntent(context: Context): PendingIntent {
        val openAppIntent = Intent(context, MainActivity::class.java)
        openAppIntent.action = Intent.ACTION_MAIN
        openAppIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
        )
        // Request code 0 and the same Intent give every widget one shared PendingIntent.
        return PendingIntent.getActivity(
            context,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    protected fun createConnectToPendingIntent(context: Context, shortcut: Shortcut): PendingIntent {
        val connectToIntent = ConnectActivity.createConnectToIntent(context, shortcut)
        // The scheme from the class name and the shortcut identifier make the data differ per
        // shortcut, so Intent matching keeps shortcuts' PendingIntents apart even when request
        // codes collide.
        connectToIntent.data = Uri.parse(
            (javaClass.simpleName
                    + "://widget/id/#"
                    + shortcut.identifier)
        )
        return PendingIntent
            .getActivity(
                context,
                Random().nextInt(101) + 1,
                connectToIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
    }

    protected fun createWifiDetailsPendingIntent(
        context: Context,
        ssid: String? = null
    ): PendingIntent {
        val intent = WifiDetailsActivity.createIntent(context, ssid)
        // The network's hash as request code keeps each network's extras its own.
        return PendingIntent.getActivity(
            context,
            ssid.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    // Stored data is removed for each deleted id; the monitor is left running until onDisabled.
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            LOG.i { "onDeleted: appWidgetId=$appWidgetId" }
            removeWidgetFromStorage(appWidgetId)
        }
    }

    protected open fun removeWidgetFromStorage(appWidgetId: Int) {
        AppPreferences.getInstance().removeWidget(appWidgetId)
    }

    // Counts all stored widget ids, not only this provider's, so the monitor stops only when no
    // stored widget is left.
    override fun onDisabled(context: Context) {
        val size = AppPreferences.getInstance().allWidgetIds.size
        LOG.i { "onDisabled: size=$size" }
        if (size == 0) {
            stopReceivers(context)
        }
    }

    private fun startReceivers(context: Context) {
        MonitorService.start(context, javaClass.simpleName + ".startReceivers")
    }

    private fun stopReceivers(context: Context) {
        // The application context is used here, as the receiver's own context is short-lived.
        UserPresentReceiver.disable(context.applicationContext)
        MonitorService.stop(context)
    }

    // After a restore the launcher hands out new ids; the two arrays pair by index, and each
    // widget's stored data is moved from its old id to its new one.
    override fun onRestored(
        context: Context,
        oldWidgetIds: IntArray,
        newWidgetIds: IntArray
    ) {
        val preferences = AppPreferences.getInstance()
        for (i in oldWidgetIds.indices) {
            val oldId = oldWidgetIds[i]
            val newId = newWidgetIds[i]
            // Ids that stayed the same need no move.
            if (oldId != newId) {
                val widget = preferences.loadWidget(oldId)
                val shortcut = preferences.loadShortcut(oldId)
                // A shortcut is moved only along with its widget; an old id with a shortcut but no
                // widget keeps its shortcut.
                if (widget != null) {
                    // delete old ones
                    preferences.removeWidget(oldId)
                    preferences.saveWidget(newId, widget)
                    if (shortcut != null) {
                        preferences.removeShortcut(oldId)
                        preferences.saveShortcut(newId, shortcut)
                    }
                }
            }
        }
        super.onRestored(context, oldWidgetIds, newWidgetIds)
    }
}
