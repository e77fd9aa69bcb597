/*
 * Builds the small access-point home-screen widget on top of APWidgetProvider by overriding its
 * configuration hooks, so each part of the layout is filled by the base class first and then
 * adjusted here. The status message and signal meter hooks are left empty, so this layout shows
 * only a title, a status-driven signal icon and a details icon. Tapping the signal icon connects
 * to the shortcut's network, tapping the details icon opens that network's details, and the
 * top-right corner refreshes while wifi is on. The refresh-progress and enable-refresh hooks hide
 * and then restore the front icons around a refresh.
 */
package net.melretro.wifishortcuts.providers

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.APStatus

class APWidgetProviderSmall2 : APWidgetProvider() {

    /**
     * Returns the same RemoteViews it was given, after the base class has configured it.
     */
    override fun configRemoteViews(context: Context, params: APWidgetParams, remoteViews: RemoteViews): RemoteViews {
        super.configRemoteViews(context, params, remoteViews)
        // When broadcastSource is BROADCAST_SOURCE_REFRESH the details icon is not touched and
        // keeps whatever visibility and click target it already had.
        if (params.broadcastSource != BROADCAST_SOURCE_REFRESH) {
            configDetails(context, params, remoteViews)
        }

        return remoteViews
    }

    override fun configBackground(context: Context, params: WidgetParams, remoteViews: RemoteViews) {
        super.configBackground(context, params, remoteViews)

        // When wifi is off, the click target is null, so tapping the indicator does not start a
        // refresh.
        val pendingRefresh = if (params.wifiConn.isEnabled)
            createRefreshPendingIntent(context, params.appWidgetId) else null
        // refresh on click only while wifi is enabled
        remoteViews.setOnClickPendingIntent(R.id.refreshIndicatorTopRight, pendingRefresh)
        // Both corner indicators take the widget's background colour and alpha, but only the
        // top-right one gets a click target.
        remoteViews.setInt(R.id.refreshIndicatorTopRight, "setColorFilter",
                params.widget.backgroundColorInt)
        remoteViews.setInt(R.id.refreshIndicatorTopRight, "setImageAlpha",
                params.widget.backgroundAlpha)
        remoteViews.setOnClickPendingIntent(R.id.refreshIndicatorTopRight, pendingRefresh)
        remoteViews.setInt(R.id.refreshIndicatorTopLeft, "setColorFilter",
                params.widget.backgroundColorInt)
        remoteViews.setInt(R.id.refreshIndicatorTopLeft, "setImageAlpha",
                params.widget.backgroundAlpha)
    }

    override fun configStatusMessage(context: Context, params: APWidgetParams, remoteViews: RemoteViews) {
        // does nothing
    }

    override fun configTitle(context: Context, params: APWidgetParams, remoteViews: RemoteViews) {
        super.configTitle(context, params, remoteViews)
        // Falls back to the bad-SSID string when no shortcut is set, and replaces any title the
        // base class wrote.
        val ssid = params.shortcut?.label ?:
                context.getString(R.string.networkWifiStateBadSSID)
        remoteViews.setTextViewText(R.id.widgetTitleTextView, ssid)
    }

    override fun configSignalStrengthMeter(context: Context, params: APWidgetParams, remoteViews: RemoteViews) {
        // does nothing
    }

    override fun configSignalStrengthPercent(context: Context, params: APWidgetParams, remoteViews: RemoteViews) {
        // signal strength indicator does the job
        remoteViews.setImageViewResource(R.id.signalImageView, getSignalResource(params))
        // The icon is tinted with the foreground colour so it matches the other front icons.
        remoteViews.setInt(R.id.signalImageView, "setColorFilter",
                params.widget.foregroundColorInt)
        // pending for connectTo()
        val pendingConnectTo = createConnectToPendingIntent(context, params.shortcut!!)
        // Requires params.shortcut to be non-null here, because the !! on the line above throws
        // otherwise.
        remoteViews.setOnClickPendingIntent(R.id.signalImageView, pendingConnectTo)
    }

    private fun configDetails(context: Context, params: APWidgetParams, remoteViews: RemoteViews) {
        // Details are offered only for a network that is available or connected. For any other
        // status, INVISIBLE hides the icon but keeps its space in the layout.
        if (params.apStatus == APStatus.AVAILABLE || params.apStatus == APStatus.CONNECTED) {
            remoteViews.setViewVisibility(R.id.wifiDetailsImageView, View.VISIBLE)
            remoteViews.setInt(R.id.wifiDetailsImageView, "setColorFilter",
                    params.widget.foregroundColorInt)
            remoteViews.setOnClickPendingIntent(R.id.wifiDetailsImageView,
                    createWifiDetailsPendingIntent(context, params.shortcut?.ssid))
        } else {
            remoteViews.setViewVisibility(R.id.wifiDetailsImageView, View.INVISIBLE)
        }
    }

    override fun enableRefresh(context: Context, params: APWidgetParams, remoteViews: RemoteViews, refreshColorInt: Int) {
        super.enableRefresh(context, params, remoteViews, refreshColorInt)
        // GONE takes the refresh button out of the layout entirely, unlike the INVISIBLE used for
        // the front icons.
        remoteViews.setViewVisibility(R.id.refreshImageButton, View.GONE)
        // show necessary frontal info
        remoteViews.setViewVisibility(R.id.wifiDetailsImageView, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.statusIndicatorImageView, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.signalImageView, View.VISIBLE)
    }

    override fun showRefreshProgress(context: Context, params: APWidgetParams, remoteViews: RemoteViews, refreshResId: Int) {
        super.showRefreshProgress(context, params, remoteViews, refreshResId)
        // hide next elements
        remoteViews.setViewVisibility(R.id.wifiDetailsImageView, View.INVISIBLE)
        remoteViews.setViewVisibility(R.id.statusIndicatorImageView, View.INVISIBLE)
        remoteViews.setViewVisibility(R.id.signalImageView, View.INVISIBLE)
    }

    override fun getLayoutResource(params: WidgetParams): Int {
        return R.layout.layout_ap_widget_small_2
    }

    private fun getSignalResource(params: APWidgetParams): Int {
        // Requires a non-null shortcut. The percentage is computed even for statuses that ignore
        // it below.
        val linkInfo = params.wifiConn.findLinkInfoFor(params.shortcut!!.ssid)
        // The thresholds are checked from the top, so the first match wins. For example, 75 fails
        // >= 90 but passes >= 60, giving ic_signal_wifi_3, while 19 falls through to
        // ic_signal_wifi_0. Any of the four listed statuses gives ic_signal_wifi_0 whatever the
        // percentage is.
        val signalPercent = linkInfo.calcSignalLevelPercent()
        // no signal information while wifi or location is disabled or the network is missing
        val signalResource =  if (params.apStatus == APStatus.WIFI_DISABLED ||
                params.apStatus == APStatus.LOCATION_DISABLED ||
                params.apStatus == APStatus.NOT_FOUND ||
                params.apStatus == APStatus.OUT_OF_RANGE) {
            R.drawable.ic_signal_wifi_0
        } else if (signalPercent >= 90) {
            R.drawable.ic_signal_wifi_4
        } else if (signalPercent >= 60) {
            R.drawable.ic_signal_wifi_3
        } else if (signalPercent >= 40) {
            R.drawable.ic_signal_wifi_2
        } else if (signalPercent >= 20) {
            R.drawable.ic_signal_wifi_1
        } else {
            R.drawable.ic_signal_wifi_0
        }
        return signalResource
    }

}
