/*
 * Builds the home-screen widget view that shows Wi-Fi status. buildRemoteViews inflates a layout
 * chosen by the subclass and applies the background. It then hands off to one config method per
 * access-point status, which sets the signal icon, the title text, the click targets and the
 * details and in-range icons. showHideRefresh always runs last and can hide the signal icon in
 * favour of a progress bar or a monitor-error icon. Subclasses supply the layout and the signal
 * image id and may override any step, but the click targets depend on the fixed view ids used
 * throughout.
 */
package net.melretro.wifishortcuts.providers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

import java.util.Random

import net.melretro.core.getColorInt
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.APPickerActivity
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.APStatus
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.entities.WifiState
import net.melretro.wifishortcuts.legacy.Utils
import net.melretro.wifishortcuts.services.ShortcutService
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.createConfigIntent
import net.melretro.wifishortcuts.utils.getStrengthIcon
import net.melretro.wifishortcuts.utils.strengthIcons
import net.melretro.wifishortcuts.utils.WifiConnection

/**
 * Base for status widgets. Subclasses must name the layout and the id of the signal ImageView. The
 * layout also supplies the shared ids referenced here: title, details, in-range, refresh button,
 * progress bar, monitor error and background.
 */
abstract class AbstractStatusWidgetProvider : AbstractWidgetProvider() {

    /**
     * A fresh RemoteViews is built on every call, so any view property a branch leaves unset keeps
     * the value defined in the layout rather than a previous state.
     */
    override fun buildRemoteViews(context: Context, params: WidgetParams): RemoteViews? {
        val remoteViews = RemoteViews(context.packageName, getLayoutResource(params))
        configBackground(context, params, remoteViews)

        // A null intent clears the background click, so tapping the background refreshes only
        // while Wi-Fi is enabled.
        val pendingIntent = if (params.wifiConn.isEnabled) createRefreshPendingIntent(context, params.appWidgetId)
                else null
        remoteViews.setOnClickPendingIntent(R.id.widgetBackgroundImageView, pendingIntent)

        // Statuses other than the five named here, for example any plain disconnected state, fall
        // through to configNotConnected.
        when (params.networkStatus) {
            APStatus.WIFI_DISABLED -> configWifiDisabled(context, params, remoteViews)
            APStatus.LOCATION_DISABLED -> configLocationDisabled(context, params, remoteViews)
            APStatus.BACKGROUND_LOCATION_DISABLED -> configBackgroundLocationDisabled(context, params, remoteViews)
            APStatus.CONNECTED -> configConnected(context, params, remoteViews)
            APStatus.CONNECTING -> configConnecting(context, params, remoteViews)
            else -> configNotConnected(context, params, remoteViews)
        }
        // Must follow the status branch, because it decides the final visibility of the signal
        // image.
        showHideRefresh(context, params, remoteViews)
        return remoteViews
    }

    @LayoutRes
    protected abstract fun getLayoutResource(params: WidgetParams): Int

    /**
     * Default icon is the one carried by the status itself; subclasses can swap in their own set.
     */
    protected open fun getSignalStatusDrawable(apStatus: APStatus): Int {
        return apStatus.indicator
    }

    /**
     * Maps a 0–100 strength percentage onto one of the shared strength icons.
     */
    protected open fun getSignalStrengthDrawable(percent: Int): Int {
        return getStrengthIcon(percent, strengthIcons)
    }

    @IdRes
    protected abstract fun getSignalImageView(): Int

    /**
     * Wi-Fi off: the title uses a fixed string resource and both the details and in-range icons
     * are hidden. The signal click still toggles Wi-Fi via setSignalClick.
     */
    protected open fun configWifiDisabled(context: Context, params: WidgetParams, remoteViews: RemoteViews) {
        remoteViews.setImageViewResource(getSignalImageView(), getSignalStatusDrawable(params.networkStatus))
        remoteViews.setInt(getSignalImageView(), "setColorFilter", params.widget.foregroundColorInt)
        setSignalClick(context, params, remoteViews)

        remoteViews.setTextViewText(R.id.widgetTitleTextView,
            getTitleText(context, params, remoteViews, R.string.networkWifiStateOff))
        remoteViews.setTextColor(R.id.widgetTitleTextView, params.widget.foregroundColorInt)
        setTitleClick(context, params, remoteViews)

        remoteViews.setViewVisibility(R.id.wifiDetailsImageView, View.INVISIBLE)
        remoteViews.setViewVisibility(R.id.haveInRangeImageView, View.INVISIBLE)
    }

    /**
     * No signal click is set in this branch, so tapping the icon does nothing. The title shows the
     * status's own message and the details icon stays visible.
     */
    protected open fun configLocationDisabled(context: Context, params: WidgetParams, remoteViews: RemoteViews) {
        remoteViews.setImageViewResource(getSignalImageView(), getSignalStatusDrawable(params.networkStatus))
        remoteViews.setInt(getSignalImageView(), "setColorFilter", params.widget.foregroundColorInt)

        remoteViews.setTextViewText(R.id.widgetTitleTextView,
            getTitleText(context, params, remoteViews, params.networkStatus.message))
        remoteViews.setTextColor(R.id.widgetTitleTextView, params.widget.foregroundColorInt)
        setTitleClick(context, params, remoteViews)
        // Set after setTitleClick, so the title opens the app, where location can be fixed.
        remoteViews.setOnClickPendingIntent(R.id.widgetTitleTextView, createMainActivityPendingIntent(context))

        remoteViews.setViewVisibility(R.id.wifiDetailsImageView, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.haveInRangeImageView, View.INVISIBLE)
    }

    /**
     * A transparent colour filter with the default SRC_ATOP mode leaves the drawable's own colours
     * untouched instead of tinting it with the foreground colour. setSignalClick takes its refresh
     * branch for this status.
     */
    protected open fun configBackgroundLocationDisabled(context: Context, params: WidgetParams, remoteViews: RemoteViews) {
        remoteViews.setImageViewResource(getSignalImageView(), getSignalStatusDrawable(params.networkStatus))
        remoteViews.setInt(getSignalImageView(), "setColorFilter", Color.TRANSPARENT)

        remoteViews.setTextViewText(R.id.widgetTitleTextView,
            getTitleText(context, params, remoteViews, params.networkStatus.message))
        remoteViews.setTextColor(R.id.widgetTitleTextView, params.widget.foregroundColorInt)
        setTitleClick(context, params, remoteViews)
        // Set after setTitleClick, so the title opens the app, where location can be fixed.
        remoteViews.setOnClickPendingIntent(R.id.widgetTitleTextView, createMainActivityPendingIntent(context))
        setSignalClick(context, params, remoteViews)

        remoteViews.setViewVisibility(R.id.wifiDetailsImageView, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.haveInRangeImageView, View.INVISIBLE)
    }

    /**
     * The title comes from the detailed connection state, and the in-range icon depends on whether
     * any matching access point is currently found.
     */
    protected open fun configNotConnected(context: Context, params: WidgetParams, remoteViews: RemoteViews) {
        remoteViews.setImageViewResource(getSignalImageView(), getSignalStatusDrawable(params.networkStatus))
        remoteViews.setInt(getSignalImageView(), "setColorFilter", params.widget.foregroundColorInt)
        setSignalClick(context, params, remoteViews)

        remoteViews.setTextViewText(R.id.widgetTitleTextView,
            getTitleText(context, params, remoteViews, WifiState.getDetailedStateString(params.wifiState.detailedState)))
        remoteViews.setTextColor(R.id.widgetTitleTextView, params.widget.foregroundColorInt)
        setTitleClick(context, params, remoteViews)

        remoteViews.setViewVisibility(R.id.wifiDetailsImageView, View.INVISIBLE)
        showHideInRange(context, params, remoteViews)
    }

    /**
     * Neither the signal image nor its tint is set here, so both stay as the layout defines them
     * while connecting.
     */
    protected open fun configConnecting(context: Context, params: WidgetParams, remoteViews: RemoteViews) {
        remoteViews.setTextViewText(R.id.widgetTitleTextView,
            getTitleText(context, params, remoteViews, WifiState.getDetailedStateString(params.wifiState.detailedState)))
        remoteViews.setTextColor(R.id.widgetTitleTextView, params.widget.foregroundColorInt)
        setSignalClick(context, params, remoteViews)
        setTitleClick(context, params, remoteViews)

        remoteViews.setViewVisibility(R.id.wifiDetailsImageView, View.INVISIBLE)
        showHideInRange(context, params, remoteViews)
    }

    /**
     * Passing 0 as msgResId makes getTitleText show the network's alias or SSID instead of a
     * status message.
     */
    protected open fun configConnected(context: Context, params: WidgetParams, remoteViews: RemoteViews) {
        // For example, a percentage of 75 selects the matching bar icon through
        // getSignalStrengthDrawable.
        val strengthPct = params.wifiConn.linkInfo.calcSignalLevelPercent()
        remoteViews.setImageViewResource(getSignalImageView(), getSignalStrengthDrawable(strengthPct))
        remoteViews.setInt(getSignalImageView(), "setColorFilter", params.widget.foregroundColorInt)
        setSignalClick(context, params, remoteViews)

        remoteViews.setTextViewText(R.id.widgetTitleTextView,
            getTitleText(context, params, remoteViews, 0))
        remoteViews.setTextColor(R.id.widgetTitleTextView, params.widget.foregroundColorInt)
        setTitleClick(context, params, remoteViews)

        remoteViews.setViewVisibility(R.id.wifiDetailsImageView, View.VISIBLE)
        remoteViews.setInt(R.id.wifiDetailsImageView, "setColorFilter", params.widget.foregroundColorInt)
        // Only the connected state gives the details icon a click target.
        remoteViews.setOnClickPendingIntent(R.id.wifiDetailsImageView, createWifiDetailsPendingIntent(context))
        showHideInRange(context, params, remoteViews)
    }

    /**
     * Returns 0 whatever the resize deltas and thresholds are, so these widgets ignore resizing
     * when picking a size type.
     */
    override fun newSizeType(widget: Widget, widthDelta: Int, heightDelta: Int, widthThreshold: Int, heightThreshold: Int): Int {
        return 0
    }

    /**
     * A positive msgResId is resolved directly. Otherwise the fallback chain is: start with the
     * bad-SSID string; if an SSID is present, replace it with the stored alias; if that alias is
     * null or empty, use the raw SSID. With SSID "Home" and no alias, the result is "Home". With a
     * null SSID, the bad-SSID string is kept.
     */
    protected open fun getTitleText(context: Context, params: WidgetParams, remoteViews: RemoteViews, msgResId: Int): String {
        var widgetText: String?
        if (msgResId > 0) {
            widgetText = context.getString(msgResId)
        } else {
            widgetText = context.getString(R.string.networkWifiStateBadSSID)
            if (!Utils.isNullOrEmpty(params.wifiState.ssid)) {
                widgetText = AppPreferences.getInstance().loadAliasLabel(params.wifiState.ssid)
            }
            if (Utils.isNullOrEmpty(widgetText)) {
                widgetText = params.wifiState.ssid
            }
        }
        return widgetText!!
    }

    /**
     * The request code is random in 1..101. With FLAG_UPDATE_CURRENT, an existing PendingIntent
     * with the same code and a matching intent has its extras replaced rather than a new one being
     * created.
     */
    protected open fun setTitleClick(context: Context, params: WidgetParams, remoteViews: RemoteViews) {
        val configIntent: Intent? = params.widget.createConfigIntent(context)
        if (configIntent != null) {
            val pendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(101)+1,
                configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)
            remoteViews.setOnClickPendingIntent(R.id.widgetTitleTextView, pendingIntent)
        } else {
            // When no config intent can be built, the title click is cleared and a warning is
            // logged instead of throwing.
            LOG.w { "setTitleClick: PROVIDER NOT FOUND for appWidgetId ${params.appWidgetId}" }
            remoteViews.setOnClickPendingIntent(R.id.widgetTitleTextView, null)
        }
    }

    /**
     * While background location is disabled, tapping the signal icon re-runs the widget refresh
     * instead of toggling Wi-Fi.
     */
    protected open fun setSignalClick(context: Context, params: WidgetParams, remoteViews: RemoteViews) {
        if (params.networkStatus === APStatus.BACKGROUND_LOCATION_DISABLED) {
            val pendingIntent = createRefreshPendingIntent(context, params.appWidgetId)
            remoteViews.setOnClickPendingIntent(getSignalImageView(), pendingIntent)
        } else {
            val intent = ShortcutService.createToggleWiFiIntent(context)
            val pendingIntent = PendingIntent.getService(
                context,
                Random().nextInt(101)+1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            remoteViews.setOnClickPendingIntent(getSignalImageView(), pendingIntent)
        }
    }

    /**
     * Looks up access points that pass the filter selected by the widget's filterIndex. When at
     * least one matches, the tinted in-range icon is shown and its click opens the picker with the
     * same filter and the widget's wifiOffFirst setting. When none match, the icon is hidden.
     */
    protected open fun showHideInRange(context: Context, params: WidgetParams, remoteViews: RemoteViews) {
        // filterIndex is used directly as an index into APPickerActivity.FILTERS.
        val filterFunc = APPickerActivity.FILTERS[params.widget.filterIndex]
        val connection = WifiConnection(context)
        val apList = connection.findAccessPoints(filterFunc)
        if (apList.isNotEmpty()) {
            // The widget id as request code keeps each widget's picker extras its own.
            val requestCode = params.appWidgetId
            remoteViews.setViewVisibility(R.id.haveInRangeImageView, View.VISIBLE)
            remoteViews.setInt(R.id.haveInRangeImageView, "setColorFilter", params.widget.foregroundColorInt)
            val intent = Intent(context, APPickerActivity::class.java)
            intent.putExtra(APPickerActivity.FILTER_EXTRA, params.widget.filterIndex)
            intent.putExtra(APPickerActivity.WIFI_OFF_FIRST_EXTRA, params.widget.wifiOffFirst)
            val pendingIntent = PendingIntent.getActivity(
                context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            remoteViews.setOnClickPendingIntent(R.id.haveInRangeImageView, pendingIntent)
        } else {
            remoteViews.setViewVisibility(R.id.haveInRangeImageView, View.INVISIBLE)
        }
    }

    /**
     * The refresh button is hidden in every case. The three branches are, in priority order: a
     * refresh in progress shows the progress bar; a failed monitor shows the error icon; otherwise
     * the signal icon is shown.
     */
    protected open fun showHideRefresh(context: Context, params: WidgetParams, remoteViews: RemoteViews) {
        remoteViews.setViewVisibility(R.id.refreshImageButton, View.INVISIBLE)
        // Both colours are resolved on every call so the error tint can be compared with the
        // widget's background.
        val refreshPrimary = context.getColorInt(R.color.refreshColorPrimary)
        val refreshSecondary = context.getColorInt(R.color.refreshColorSecondary)
        // BROADCAST_SOURCE_REFRESH shows the progress bar in place of the signal icon. Because this
        // runs after the status branch in buildRemoteViews, its visibility settings override
        // whatever that branch set for the signal image.
        if (params.broadcastSource == BROADCAST_SOURCE_REFRESH) {
            remoteViews.setViewVisibility(getSignalImageView(), View.INVISIBLE)
            remoteViews.setViewVisibility(R.id.refreshMonitorError, View.INVISIBLE)
            remoteViews.setViewVisibility(R.id.refreshProgressBar, View.VISIBLE)
        } else if (!params.monitorOkay) {
            remoteViews.setViewVisibility(getSignalImageView(), View.INVISIBLE)
            remoteViews.setViewVisibility(R.id.refreshMonitorError, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.refreshProgressBar, View.INVISIBLE)
            // The tint switches to the secondary colour when the background equals the primary, so
            // the error icon is never drawn in its background colour.
            if (params.widget.backgroundColorInt != refreshPrimary) {
                remoteViews.setInt(R.id.refreshMonitorError, "setColorFilter", refreshPrimary)
            } else {
                remoteViews.setInt(R.id.refreshMonitorError, "setColorFilter", refreshSecondary)
            }
            // Tapping the error icon opens the app's main activity rather than refreshing.
            remoteViews.setOnClickPendingIntent(R.id.refreshMonitorError, createMainActivityPendingIntent(context))
        } else {
            // Normal case: the signal icon is restored even if an earlier branch would have left
            // it hidden.
            remoteViews.setViewVisibility(getSignalImageView(), View.VISIBLE)
            remoteViews.setViewVisibility(R.id.refreshMonitorError, View.INVISIBLE)
            remoteViews.setViewVisibility(R.id.refreshProgressBar, View.INVISIBLE)
        }
    }

    companion object {
        /**
         * Shared by all subclasses; used by setTitleClick when no config intent is available.
         */
        private val LOG = LoggerManager.logFor(AbstractStatusWidgetProvider::class.java)
    }
}
