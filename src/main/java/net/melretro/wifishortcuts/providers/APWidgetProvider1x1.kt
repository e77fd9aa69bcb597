/*
 * Renders the access-point widget in a small layout. Width changes switch it between a standard
 * and a wide layout, and the signal meter and percentage are left out. The status is split over
 * two text lines. The first holds the status or connection state, and the second holds the signal
 * percentage and link speed.
 */
package net.melretro.wifishortcuts.providers

import android.content.Context
import android.text.TextUtils
import android.widget.RemoteViews
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.APStatus
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.entities.WifiState

class APWidgetProvider1x1 : APWidgetProvider() {

    /**
     * Mirrors the parent's resize rule but uses the width change. Values 2 and 1 count as the
     * wider group. Example: sizeType 0, widthDelta 70, threshold 50 gives 2. A shrink of 20 from 2
     * keeps 2.
     */
    override fun newSizeType(widget: Widget, widthDelta: Int, heightDelta: Int, widthThreshold: Int, heightThreshold: Int): Int {
        val oldMedium = when (widget.sizeType) {
            2, 1 -> 2
            else -> 0
        }

        return if (widthDelta == 0 || widthDelta < 0 && oldMedium == 0) {
            widget.sizeType
        } else {
            if (Math.abs(widthDelta) < widthThreshold) widget.sizeType
            else if (widthDelta > 0) 2
            else 0
        }
    }

    public override fun getLayoutResource(params: WidgetParams): Int {
        // Size types 2 and 1 use the wide layout.
        return if (params.widget.sizeType == 2 || params.widget.sizeType == 1)
            R.layout.layout_ap_widget_small_1_wide else R.layout.layout_ap_widget_small_1
    }

    override fun configRemoteViews(context: Context, params: APWidgetParams, remoteViews: RemoteViews): RemoteViews {
        configBackground(context, params, remoteViews)
        configTitle(context, params, remoteViews)
        configStatusMessage(context, params, remoteViews)
        configStatusImage(context, params, remoteViews)
        configRefresh(context, params, remoteViews)
        return remoteViews
    }

    override fun configStatusMessage(context: Context, params: APWidgetParams, remoteViews: RemoteViews) {
        val wifiConn = params.wifiConn
        val shortcut = params.shortcut!!
        val linkInfo = wifiConn.findLinkInfoFor(shortcut.ssid)
        val signalLevelPercent = linkInfo.calcSignalLevelPercent()
        var statusLine1: CharSequence = context.getText(params.apStatus.message)
        var statusLine2: CharSequence = ""

        if (params.apStatus == APStatus.CONNECTING) {
            statusLine1 = WifiState.getDetailedStateString(context, params.wifiState.detailedState)
        } else {
            if (signalLevelPercent > 0 && params.apStatus != APStatus.WIFI_DISABLED && params.apStatus != APStatus.DISCONNECTED) {
                statusLine2 = "$signalLevelPercent%"
            }
        }

        if (linkInfo.linkSpeed > 0) {
            if (statusLine2.isNotEmpty()) statusLine2 = TextUtils.concat(statusLine2, ", ")
            statusLine2 = TextUtils.concat(statusLine2, linkInfo.getLinkSpeedString())
        }

        if (params.apStatus == APStatus.LOCATION_DISABLED) {
            statusLine1 = context.getText(R.string.apStatusUnknown)
            statusLine2 = context.getText(R.string.apStatusLocationDisabled)
        } else if (!params.monitorOkay) {
            statusLine1 = context.getText(R.string.statusServiceOff)
        }

        remoteViews.setTextViewText(R.id.widgetStatusTextView, statusLine1)
        remoteViews.setTextColor(R.id.widgetStatusTextView, params.widget.foregroundColorInt)
        remoteViews.setTextViewText(R.id.widgetStatus2TextView, statusLine2)
        remoteViews.setTextColor(R.id.widgetStatus2TextView, params.widget.foregroundColorInt)

        // Both status lines share the same click target in the problem and connected cases.
        if (params.apStatus == APStatus.LOCATION_DISABLED || !params.monitorOkay) {
            remoteViews.setOnClickPendingIntent(R.id.widgetStatusTextView, createMainActivityPendingIntent(context))
            remoteViews.setOnClickPendingIntent(R.id.widgetStatus2TextView, createMainActivityPendingIntent(context))
        } else if (params.apStatus == APStatus.CONNECTED) {
            val pendingIntent = createWifiDetailsPendingIntent(context)
            remoteViews.setOnClickPendingIntent(R.id.widgetStatusTextView, pendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.widgetStatus2TextView, pendingIntent)
        } else {
            remoteViews.setOnClickPendingIntent(R.id.widgetStatusTextView, null)
        }
    }

}
