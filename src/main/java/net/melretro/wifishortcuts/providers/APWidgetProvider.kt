/*
 * Renders a home-screen widget showing one saved Wi-Fi shortcut's access-point status. The base
 * class calls createParams to build the per-update parameters, then buildRemoteViews, which picks
 * a layout and runs the config steps in configRemoteViews. Each step reads the shared
 * APWidgetParams and writes text, colors, visibility and click intents onto the same RemoteViews.
 * Subclasses override the layout choice, the resize rule and the list of steps. Removing a widget
 * also deletes its saved shortcut.
 */
package net.melretro.wifishortcuts.providers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import net.melretro.core.fromHtml
import net.melretro.core.getColorInt
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.APStatus
import net.melretro.wifishortcuts.entities.ShortcutWidget
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.entities.WifiState
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.createConfigIntent

open class APWidgetProvider : AbstractWidgetProvider() {

    override fun createParams(context: Context, appWidgetId: Int, widget: Widget, action: String?, broadcastSource: Int, wifiState: WifiState?): WidgetParams {
        // The cast at the top of buildRemoteViews depends on this factory returning
        // APWidgetParams.
        return APWidgetParams(context, appWidgetId, widget, action, broadcastSource, wifiState)
    }

    override fun buildRemoteViews(context: Context, params: WidgetParams): RemoteViews? {
        params as APWidgetParams
        // Returning null here is what lets every config step use shortcut!! without a null check.
        if (params.shortcut == null) return null

        val layoutId = getLayoutResource(params)
        val remoteViews = RemoteViews(context.packageName, layoutId)

        return configRemoteViews(context, params, remoteViews)
    }

    /**
     * Only the height change decides. Values 3 and 1 count as the taller group (oldMedium 3). A
     * zero height change, or a shrink from outside that group, keeps the current value. Otherwise
     * a change smaller than the threshold keeps it, a growth gives 3 and a shrink gives 0.
     * Example: sizeType 0, heightDelta 50, threshold 40 gives 3. sizeType 3, heightDelta -30,
     * threshold 40 keeps 3, and -60 gives 0.
     */
    override fun newSizeType(widget: Widget, widthDelta: Int, heightDelta: Int, widthThreshold: Int, heightThreshold: Int): Int {
        val oldMedium = when (widget.sizeType) {
            3, 1 -> 3
            else -> 0
        }

        return if (heightDelta == 0 || heightDelta < 0 && oldMedium == 0) {
            widget.sizeType
        } else {
            if (Math.abs(heightDelta) < heightThreshold) widget.sizeType
            else if (heightDelta > 0) 3
            else 0
        }
    }

    /**
     * Size types 1 and 3 use the tall layout; any other value uses the standard large layout.
     */
    protected open fun getLayoutResource(params: WidgetParams): Int {
        return if (params.widget.sizeType == 1 || params.widget.sizeType == 3)
            R.layout.layout_ap_widget_large_tall else R.layout.layout_ap_widget_large
    }

    /**
     * Each step sets its own views independently, so the order only matters to subclasses that
     * drop or replace steps.
     */
    protected open fun configRemoteViews(context: Context, params: APWidgetParams, remoteViews: RemoteViews): RemoteViews {
        configBackground(context, params, remoteViews)
        configTitle(context, params, remoteViews)
        configStatusMessage(context, params, remoteViews)
        configStatusImage(context, params, remoteViews)
        configSignalStrengthMeter(context, params, remoteViews)
        configSignalStrengthPercent(context, params, remoteViews)
        configRefresh(context, params, remoteViews)
        return remoteViews
    }

    protected open fun configTitle(context: Context, params: APWidgetParams, remoteViews: RemoteViews) {
        val shortcut = params.shortcut!!
        // Wrapping the label in u tags and parsing it as HTML draws it underlined.
        remoteViews.setTextViewText(R.id.widgetTitleTextView, "<u>${shortcut.label}</u>".fromHtml())
        remoteViews.setTextColor(R.id.widgetTitleTextView, params.widget.foregroundColorInt)

        try {
            val launchIntent = ShortcutWidget(params.shortcut, params.widget).createConfigIntent(context)
            val pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            remoteViews.setOnClickPendingIntent(R.id.widgetTitleTextView, pendingIntent)
        } catch (e: Exception) {
            e.printStackTrace()

            remoteViews.setOnClickPendingIntent(R.id.widgetTitleTextView, null)
        }
    }

    protected open fun configStatusMessage(context: Context, params: APWidgetParams, remoteViews: RemoteViews) {
        // The status's message resource is the default. CONNECTED replaces it with link speed and
        // IP address, and CONNECTING replaces it with the detailed connection state.
        var statusMessage: CharSequence = context.getText(params.apStatus.message)

        if (params.apStatus == APStatus.CONNECTED) {
            val linkInfo = params.wifiConn.linkInfo
            statusMessage = TextUtils.concat(linkInfo.getLinkSpeedString(), ", ", linkInfo.ipAddress)
        } else if (params.apStatus == APStatus.CONNECTING) {
            statusMessage = WifiState.getDetailedStateString(context, params.wifiState.detailedState)
        }

        // LOCATION_DISABLED keeps the message but puts the unknown-status text in front. Otherwise
        // a failed monitor replaces the message with the service-off text.
        statusMessage =
                if (params.apStatus == APStatus.LOCATION_DISABLED) TextUtils.concat(context.getText(R.string.apStatusUnknown), ": ", statusMessage)
                else if (!params.monitorOkay) context.getText(R.string.statusServiceOff)
                else statusMessage

        remoteViews.setTextViewText(R.id.widgetStatusTextView, statusMessage)
        remoteViews.setTextColor(R.id.widgetStatusTextView, params.widget.foregroundColorInt)

        // Both problem states open the main activity, a connected status opens Wi-Fi details, and
        // any other status clears the click.
        if (params.apStatus == APStatus.LOCATION_DISABLED || !params.monitorOkay) {
            remoteViews.setOnClickPendingIntent(R.id.widgetStatusTextView, createMainActivityPendingIntent(context))
        } else if (params.apStatus == APStatus.CONNECTED) {
            remoteViews.setOnClickPendingIntent(R.id.widgetStatusTextView, createWifiDetailsPendingIntent(context))
        } else {
            remoteViews.setOnClickPendingIntent(R.id.widgetStatusTextView, null)
        }
    }

    protected open fun configStatusImage(context: Context, params: APWidgetParams, remoteViews: RemoteViews) {
        val imageResId = params.apStatus.indicator
        // The indicator is tinted by a status-dependent color that is derived from the widget's
        // foreground color.
        val colorFilter = params.apStatus.getColorInt(context, params.widget.foregroundColorInt)
        remoteViews.setImageViewResource(R.id.statusIndicatorImageView, imageResId)
        remoteViews.setInt(R.id.statusIndicatorImageView, "setColorFilter", colorFilter)
        val shortcut = params.shortcut!!
        // Tapping the indicator fires the intent to connect to this shortcut's network.
        val pendingIntent = createConnectToPendingIntent(context, shortcut)
        remoteViews.setOnClickPendingIntent(R.id.statusIndicatorImageView, pendingIntent)
    }

    protected open fun configRefresh(context: Context, params: APWidgetParams, remoteViews: RemoteViews) {
        var refreshColorInt = context.getColorInt(R.color.refreshColorPrimary)
        val refreshColorIntSecondary = context.getColorInt(R.color.refreshColorSecondary)
        // When the background matches the primary refresh color, the secondary color and the
        // secondary progress bar are used, so neither matches the background.
        val isPrimaryRefreshBtn = params.widget.backgroundColorInt == refreshColorInt
        if (isPrimaryRefreshBtn) refreshColorInt = refreshColorIntSecondary

        val refreshProgressId = if (isPrimaryRefreshBtn) R.id.refreshProgressBarSecondary else R.id.refreshProgressBar

        // BROADCAST_SOURCE_REFRESH means the refresh button triggered this update
        if (params.broadcastSource != BROADCAST_SOURCE_REFRESH) {
            enableRefresh(context, params, remoteViews, refreshColorInt)
        } else {
            showRefreshProgress(context, params, remoteViews, refreshProgressId)
        }
    }

    /**
     * Every refresh-related view is reset first, so a progress bar or error icon shown by an
     * earlier update does not stay visible.
     */
    protected open fun enableRefresh(context: Context, params: APWidgetParams, remoteViews: RemoteViews, refreshColorInt: Int) {
        remoteViews.setViewVisibility(R.id.refreshImageButton, View.VISIBLE)
        remoteViews.setInt(R.id.refreshImageButton, "setColorFilter", params.widget.foregroundColorInt)

        remoteViews.setViewVisibility(R.id.refreshMonitorError, View.GONE)

        remoteViews.setViewVisibility(R.id.refreshProgressBar, View.GONE)
        remoteViews.setViewVisibility(R.id.refreshProgressBarSecondary, View.GONE)

        val refreshPendingIntent: PendingIntent?
        if (!params.monitorOkay) {
            remoteViews.setViewVisibility(R.id.refreshImageButton, View.GONE)
            remoteViews.setViewVisibility(R.id.refreshMonitorError, View.VISIBLE)
            remoteViews.setInt(R.id.refreshMonitorError, "setColorFilter", refreshColorInt)
            remoteViews.setOnClickPendingIntent(R.id.refreshMonitorError, createMainActivityPendingIntent(context))
            refreshPendingIntent = null
        } else {
            // Refresh can only be tapped while Wi-Fi is enabled.
            refreshPendingIntent = if (params.wifiConn.isEnabled) createRefreshPendingIntent(context, params.appWidgetId) else null
        }

        remoteViews.setOnClickPendingIntent(R.id.refreshImageButton, refreshPendingIntent)
    }

    @Suppress("UNUSED_PARAMETER")
    protected open fun showRefreshProgress(context: Context, params: APWidgetParams, remoteViews: RemoteViews, refreshResId: Int) {
        // INVISIBLE rather than GONE keeps the button's space, so the progress bar can take its
        // place without the layout shifting.
        remoteViews.setViewVisibility(R.id.refreshImageButton, View.INVISIBLE)

        remoteViews.setViewVisibility(R.id.refreshMonitorError, View.GONE)

        // refreshResId is the progress bar chosen in configRefresh from the background color.
        remoteViews.setViewVisibility(refreshResId, View.VISIBLE)
    }

    protected open fun configSignalStrengthMeter(context: Context, params: APWidgetParams, remoteViews: RemoteViews) {
        // The typed array lists the meter's image view IDs, and its length is also passed as the
        // number of signal levels.
        val imageIds = context.resources.obtainTypedArray(R.array.signalMeterIndex)
        val wifiConn = params.wifiConn
        val shortcut = params.shortcut!!
        val linkInfo = wifiConn.findLinkInfoFor(shortcut.ssid)
        val strength = linkInfo.calcSignalLevel(imageIds.length())
        for (i in 0 until imageIds.length()) {
            // In the listed non-connected states, all images are visible. Otherwise only indices
            // above the strength are visible. Example: 5 images and strength 2 make indices 3 and
            // 4 visible and 0 to 2 invisible.
            val visibility = if (params.apStatus == APStatus.WIFI_DISABLED || params.apStatus == APStatus.OUT_OF_RANGE ||
                    params.apStatus == APStatus.LOCATION_DISABLED || params.apStatus == APStatus.DISCONNECTED ||
                    params.apStatus == APStatus.NOT_FOUND || i > strength) View.VISIBLE
            else View.INVISIBLE

            val resId = imageIds.getResourceId(i, 0)
            remoteViews.setViewVisibility(resId, visibility)
        }

        // A TypedArray must be recycled after use, so it is released once the loop is done.
        imageIds.recycle()

        remoteViews.setOnClickPendingIntent(R.id.signalMeterViewGroup,
                PendingIntent.getActivity(context, 0, Intent(Settings.ACTION_WIFI_SETTINGS),
                        PendingIntent.FLAG_UPDATE_CURRENT))
    }

    protected open fun configSignalStrengthPercent(context: Context, params: APWidgetParams, remoteViews: RemoteViews) {
        val wifiConn = params.wifiConn
        val shortcut = params.shortcut!!
        val linkInfo = wifiConn.findLinkInfoFor(shortcut.ssid)
        val signalLevelPercent = linkInfo.calcSignalLevelPercent()

        // The percentage is shown only when Wi-Fi is enabled, the status is not DISCONNECTED and
        // the level is above zero. Otherwise it is hidden but keeps its space.
        if (params.wifiConn.isEnabled && params.apStatus != APStatus.DISCONNECTED && signalLevelPercent > 0) {
            remoteViews.setViewVisibility(R.id.signalMeterPercentTextView, View.VISIBLE)
            remoteViews.setTextViewText(R.id.signalMeterPercentTextView, "$signalLevelPercent%")
            remoteViews.setTextColor(R.id.signalMeterPercentTextView, params.widget.foregroundColorInt)
        } else {
            remoteViews.setViewVisibility(R.id.signalMeterPercentTextView, View.INVISIBLE)
        }
    }

    override fun removeWidgetFromStorage(appWidgetId: Int) {
        // The shortcut is deleted before the base class removes its own widget data.
        AppPreferences.getInstance().removeShortcut(appWidgetId)
        super.removeWidgetFromStorage(appWidgetId)
    }

}
