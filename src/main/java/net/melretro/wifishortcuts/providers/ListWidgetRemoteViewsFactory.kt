/*
 * Supplies the rows of a list-style home-screen widget through Android's RemoteViewsFactory
 * contract. onCreate reads the widget id from the launching intent. onDataSetChanged reloads that
 * widget's saved settings, picks row colors from its theme, and rebuilds a sorted access point
 * list. getViewAt, getItemId and getCount read that list under the same lock on apList. getViewAt
 * builds each row and attaches click fill-in intents chosen from the access point's status.
 */
package net.melretro.wifishortcuts.providers

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import net.melretro.core.getColorInt
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.ConnectActivity
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.APStatus
import net.melretro.wifishortcuts.entities.APStatus.AVAILABLE
import net.melretro.wifishortcuts.entities.APStatus.CONNECTED
import net.melretro.wifishortcuts.entities.APStatus.NEEDS_CONFIG
import net.melretro.wifishortcuts.entities.APStatus.OPEN
import net.melretro.wifishortcuts.entities.APStatus.WIFI_DISABLED
import net.melretro.wifishortcuts.entities.AccessPoint
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.WifiConnection
import net.melretro.wifishortcuts.utils.getStrengthIcon
import net.melretro.wifishortcuts.utils.isLocationEnabled
import net.melretro.wifishortcuts.utils.reverse
import net.melretro.wifishortcuts.utils.strengthIcons

class ListWidgetRemoteViewsFactory(private val context: Context, private val intent: Intent?) : RemoteViewsService.RemoteViewsFactory {
  /**
   * Shared between the refresh and the row getters; every read and write below is synchronized on
   * this list.
   */
  private val apList = mutableListOf<AccessPoint>()
  /**
   * Assigned only when loadWidget finds the widget, and apList is filled in that same branch, so
   * rows exist only after this is set.
   */
  private lateinit var parentWidget: Widget
  private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

  /**
   * Recreated on every refresh; getViewAt and configStatusMessage read this instance for status
   * and link info.
   */
  private lateinit var wifiConn: WifiConnection

  private var themeBackgroundColorInt: Int = Color.WHITE
  private var themeForegroundColorInt: Int = Color.BLACK

  override fun onCreate() {
    // checkNotNull throws IllegalStateException when no intent was passed; a missing extra leaves
    // the id as INVALID_APPWIDGET_ID.
    appWidgetId = checkNotNull(intent).getIntExtra(WIDGET_ID_EXTRA, AppWidgetManager.INVALID_APPWIDGET_ID)
    LOG.i { "onCreate: appWidgetId=$appWidgetId" }
  }

  override fun onDataSetChanged() {
    wifiConn = WifiConnection(context)
    // When no widget is saved for the id, nothing below runs, so theme colors and apList keep
    // their previous contents.
    val widget = AppPreferences.instance.loadWidget(appWidgetId)
    if (widget != null) {
      parentWidget = widget
      when (widget.listItemTheme) {
        Widget.THEME_DARK -> { // dark
          themeBackgroundColorInt = Color.BLACK
          themeForegroundColorInt = Color.WHITE
        }
        Widget.THEME_WIDGET -> { // dynamic
          themeForegroundColorInt = parentWidget.foregroundColorInt
          // Keeps the widget's RGB but takes its separate alpha, e.g. alpha 128 with background
          // 0xFF336699 gives 0x80336699.
          themeBackgroundColorInt = Color.argb(
            parentWidget.backgroundAlpha,
            Color.red(parentWidget.backgroundColorInt),
            Color.green(parentWidget.backgroundColorInt),
            Color.blue(parentWidget.backgroundColorInt)
          )
        }
        else -> { // light
          themeBackgroundColorInt = Color.WHITE
          themeForegroundColorInt = Color.BLACK
        }
      }

      // Clearing and refilling inside one lock means the getters never see a half-built list.
      synchronized(apList) {
        apList.clear()
        // if wifi is not enabled then add aliases as inactive access points
        if(!wifiConn.isEnabled) apList.addAll(configWifiOff()) else {
          // wifi is enabled; without location only the connected access point is listed
          if(!isLocationEnabled(context)) apList.addAll(wifiConn.findAccessPoints { it.isConnected }) else {
            // we have everything for finding access points
            apList.addAll(wifiConn.findAccessPoints(FILTERS[parentWidget.filterIndex]))
          }
        }
        apList.sortWith(comparator)
      }
    }
  }

  /**
   * Builds one AccessPoint per saved alias, carrying over its ssid and label, so aliases can still
   * be listed while wifi is off.
   */
  private fun configWifiOff(): List<AccessPoint> =
      AppPreferences.instance.allAliases.map {
        AccessPoint(it.ssid, false, false, true, true).apply{
          label = it.label
        }
      }

  /**
   * Nested inside callers' locks on the same list, which is fine because JVM monitors are
   * reentrant; with three entries, positions 0 to 2 pass while 3 and INVALID_POSITION (-1) fail.
   */
  private fun isPositionValid(position: Int) =
      synchronized(apList) { position != AdapterView.INVALID_POSITION && apList.isNotEmpty() && position < apList.size }

  override fun getViewAt(position: Int): RemoteViews? {
    synchronized(apList) {
      if (isPositionValid(position)) {
        val accessPoint: AccessPoint = apList[position]
        val remoteViews = RemoteViews(context.packageName, R.layout.list_item_list_widget)
        // the second item row is only shown for non-default widget sizes
        if (parentWidget.sizeType != 0) remoteViews.setViewVisibility(R.id.listWidgetItemGroup2, View.VISIBLE)
        else {
          remoteViews.setViewVisibility(R.id.listWidgetItemGroup2, View.GONE)
        }

        // The status decides which intent each part of the row fires.
        val status = APStatus.of(context, wifiConn, accessPoint)

            var connectToIntent = createConnectToIntent(accessPoint)
            var detailsCommand = createDetailsIntent(accessPoint)

            // WIFI_DISABLED makes the signal and status areas connect too; OPEN swaps in the
            // open-network connect; NEEDS_CONFIG sends title and indicator taps to wifi settings;
            // other statuses keep the defaults.
            when (status) {
              WIFI_DISABLED -> detailsCommand = connectToIntent
              OPEN -> connectToIntent = createConnectToOpenIntent(accessPoint)
              NEEDS_CONFIG -> connectToIntent = createWifiSettingsIntent()
              else -> {}
            }

        // RemoteViews invokes the named view method with this value when the row is applied.
        remoteViews.setInt(R.id.listWidgetItemContainer, "setBackgroundColor", themeBackgroundColorInt)
        configTitle(accessPoint, connectToIntent, remoteViews)
        configStatusIndicator(status, connectToIntent, remoteViews)
        configSignalStrength(accessPoint, detailsCommand, remoteViews)
        configStatusMessage(accessPoint, status, detailsCommand, remoteViews)

        return remoteViews
      }// this should never happen
      else return null
    }
  }

  private fun createConnectToIntent(ap: AccessPoint): Intent {
    val shortcuts = AppPreferences.instance.loadAllShortcuts()
    // A saved shortcut for the ssid takes precedence; otherwise a new one is built from ssid and
    // label, with turnOffFirst copied from the widget's wifiOffFirst.
    val shortcut: Shortcut = shortcuts[ap.ssid] ?: Shortcut(ap.ssid, ap.label).apply{ turnOffFirst = parentWidget.wifiOffFirst }
    return ConnectActivity.createConnectToIntent(context, shortcut)
  }

  private fun createConnectToOpenIntent(ap: AccessPoint): Intent {
    val shortcut  = Shortcut(ap.ssid, ap.label)
    return ConnectActivity.createConnectToOpenIntent(context, shortcut)
  }

  private fun createDetailsIntent(ap: AccessPoint): Intent {
    return ConnectActivity.createShowDetailsIntent(context, ap.ssid)
  }

  private fun createWifiSettingsIntent(): Intent {
    return ConnectActivity.createWifiSettingsIntent(context)
  }

  /**
   * The title and indicator share the connect intent, while signal and status share the details
   * intent.
   */
  private fun configTitle(ap: AccessPoint, itemClickIntent: Intent?, remoteViews: RemoteViews) {
    remoteViews.setTextViewText(R.id.listWidgetItemTitle, ap.label)
    remoteViews.setOnClickFillInIntent(R.id.listWidgetItemTitle, itemClickIntent)
    remoteViews.setTextColor(R.id.listWidgetItemTitle, themeForegroundColorInt)
  }

  private fun configStatusIndicator(status: APStatus, itemClickIntent: Intent?, remoteViews: RemoteViews) {
    val icon = status.indicator
    val color = status.getColorInt(context, context.getColorInt(R.color.colorAccent))

    remoteViews.setImageViewResource(R.id.listWidgetItemIndicator, icon)
    remoteViews.setInt(R.id.listWidgetItemIndicator, "setColorFilter", color)
    remoteViews.setOnClickFillInIntent(R.id.listWidgetItemIndicator, itemClickIntent)
  }

  private fun configSignalStrength(accessPoint: AccessPoint, itemClickIntent: Intent?, remoteViews: RemoteViews) {
    // Tinted with the row's foreground color so the icon follows the list item theme.
    remoteViews.setImageViewResource(R.id.listWidgetItemSignal, getStrengthIcon(accessPoint.signalPercent, strengthIcons))
    remoteViews.setInt(R.id.listWidgetItemSignal, "setColorFilter", themeForegroundColorInt)
    remoteViews.setOnClickFillInIntent(R.id.listWidgetItemSignal, itemClickIntent)
  }

  private fun configStatusMessage(ap: AccessPoint, status: APStatus, itemClickIntent: Intent?, remoteViews: RemoteViews) {
    var message: CharSequence = context.getText(status.message)
    val linkInfo = wifiConn.linkInfo

    when (status) {
      // For a connected access point the status text is replaced by link speed, link signal
      // percent and IP address; for AVAILABLE and OPEN the status text gets the scanned signal
      // appended, e.g. " 72%".
      CONNECTED -> message = "${linkInfo.getLinkSpeedString()} ${linkInfo.calcSignalLevelPercent()}% ${linkInfo.ipAddress}"
      AVAILABLE,
      OPEN -> message = "$message ${ap.signalPercent}%"
      else -> {}
    }

    remoteViews.setTextViewText(R.id.listWidgetItemStatus, message)
    remoteViews.setTextColor(R.id.listWidgetItemStatus, themeForegroundColorInt)
    remoteViews.setOnClickFillInIntent(R.id.listWidgetItemStatus, itemClickIntent)
  }

  override fun getItemId(position: Int) =
      synchronized(apList) { if (isPositionValid(position)) apList[position].identifier else Long.MIN_VALUE }

  override fun getCount() =
      synchronized(apList) { if (apList.isNotEmpty()) apList.size else 0 }

  override fun getLoadingView(): RemoteViews? = null
  override fun getViewTypeCount() = 1
  override fun hasStableIds() = true
  override fun onDestroy() {}
  companion object {
    private val LOG = LoggerManager.logFor(ListWidgetRemoteViewsFactory::class.java)
    const val WIDGET_ID_EXTRA = "WIDGET_ID"

    /**
     * A valid connected access point passes every filter; for in-range ones, index 0 accepts all,
     * index 1 needs a config, and index 2 needs a config or an open network.
     */
    private val FILTERS = arrayOf<(ap: AccessPoint) -> Boolean>(
        { ap -> ap.isValid() && (ap.isConnected || ap.isInRange) },
        { ap -> ap.isValid() && (ap.isConnected || ap.isInRange && ap.hasConfig) },
        { ap -> ap.isValid() && (ap.isConnected || ap.isInRange && (ap.hasConfig || ap.isOpen)) }
    )

    /**
     * Keys are compared in order, with isSecured putting false before true; negating signalPercent
     * sorts strongest first, e.g. 80 and 40 become -80 and -40, so 80 comes first.
     */
    private val comparator: Comparator<AccessPoint> =
      compareBy(
        { it.isConnected.reverse() },
        { it.hasConfig.reverse() },
        AccessPoint::isSecured,
        { -it.signalPercent }
      )
  }
}
