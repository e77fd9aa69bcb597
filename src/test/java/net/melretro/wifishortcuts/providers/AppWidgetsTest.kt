/*
 * Drives the app's home-screen widgets end to end under Robolectric. Each test binds a new id to a
 * provider, runs that widget's config activity as a user would, then changes the shadowed Wi-Fi,
 * location, permission and service state and checks the views the shadow AppWidgetManager builds
 * from the last RemoteViews. The test state lives in the shadowed WifiManager, the preferences
 * singleton, the id counter and the MonitorService controller. The order is place, then configure,
 * then wifi or permission changes, then redraw or a broadcast. Every path ends in runServices,
 * which starts the services the code asked for and drains the loopers so the widgets are redrawn
 * before the asserts.
 */
package net.melretro.wifishortcuts.providers

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiSsid
import android.view.View
import android.graphics.Color
import android.location.LocationManager
import com.android.internal.widget.IRemoteViewsFactory
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import java.net.InetAddress
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.colorpicker.HuePickerView
import net.melretro.wifishortcuts.ConnectActivity
import net.melretro.wifishortcuts.MainActivity
import net.melretro.wifishortcuts.MainActivityDialog
import net.melretro.wifishortcuts.config.APWidgetLargeConfigActivity
import net.melretro.wifishortcuts.config.APWidgetSimpleConfigActivity
import net.melretro.wifishortcuts.config.APWidgetSmall2ConfigActivity
import net.melretro.wifishortcuts.config.APWidgetSmallConfigActivity
import net.melretro.wifishortcuts.config.ListWidgetConfigActivity
import net.melretro.wifishortcuts.config.StatusWidgetConfigActivity
import net.melretro.wifishortcuts.entities.APStatus
import net.melretro.wifishortcuts.entities.AccessPoint
import net.melretro.wifishortcuts.receivers.LocationModeReceiver
import net.melretro.wifishortcuts.receivers.ScanResultsReceiver
import net.melretro.wifishortcuts.receivers.UserPresentReceiver
import net.melretro.wifishortcuts.receivers.WifiStateReceiver
import net.melretro.wifishortcuts.utils.WifiConnection
import net.melretro.wifishortcuts.services.MonitorService
import net.melretro.wifishortcuts.services.WidgetIntentService
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.loadPresetColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

/**
 * JUnit builds a new instance for each test and Robolectric gives it a new application, so nextId
 * starts again at 7, monitor is null and bound is empty at the start of every test.
 */
@RunWith(RobolectricTestRunner::class)
class AppWidgetsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val wm = app.getSystemService(WifiManager::class.java)
    private val awm = AppWidgetManager.getInstance(app)
    /**
     * A getter, so every use goes through AppPreferences.getInstance() rather than holding one
     * object from construction.
     */
    private val prefs get() = AppPreferences.getInstance()
    /**
     * place hands out ids from here, so the first widget in a test gets 7 and the next gets 8; the
     * restore test binds 42 separately so that id cannot clash with these.
     */
    private var nextId = 7
    /**
     * Set by runServices the first time MonitorService is started and never replaced after that;
     * later tests read its service and destroy it.
     */
    private var monitor: ServiceController<MonitorService>? = null

    @Before
    fun setUp() {
        // Spinners select as on a device (the shadow otherwise reports a selection with no view).
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // Only coarse and background location are granted, and fine location is not; tests deny
        // these again to reach the location and permission statuses.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Robolectric also hands an explicit broadcast to every receiver whose filter matches it;
        // Android gives APPWIDGET_UPDATE for one widget to its own provider only.
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<AppWidgetProvider>().forEach {
            // An empty IntentFilter matches no action, so these registered provider instances stop
            // receiving widget broadcasts through a filter.
            app.unregisterReceiver(it); app.registerReceiver(it, IntentFilter())
        }
        // The default world: Home is joined and in range, Cafe is open and in range but not saved,
        // and Office is saved but not in range. With these, apStatusFollows... reads CONNECTED,
        // NEEDS_CONFIG and OUT_OF_RANGE, and NOT_FOUND for a name that appears nowhere.
        wifi(connected = "Home", scans = listOf("Home" to "[WPA2-PSK]", "Cafe" to "[ESS]"), configs = listOf("Home", "Office"))
    }

    @After
    fun tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection")
        // Releases each list factory bound during the test with the same intent it was bound with.
        bound.forEach { (factory, intent) -> factory.onDestroy(intent) }
    }

    /** The Wi-Fi that the test sets: on or off, the network joined (or only associating), the scan and saved networks. */
    private fun wifi(enabled: Boolean = true, connected: String? = null, associating: Boolean = false,
                     scans: List<Pair<String, String>> = emptyList(), configs: List<String> = emptyList()) {
        wm.isWifiEnabled = enabled
        // Replaces the whole scan list on every call, so a call without scans (wifi(enabled =
        // false), for instance) also empties range. Every result shares one BSSID and level -50.
        shadowOf(wm).setScanResults(scans.map { (ssid, caps) ->
            ScanResult().apply { SSID = ssid; BSSID = "00:11:22:33:44:55"; capabilities = caps; level = -50; frequency = 2437 } })
        // Saved networks only accumulate, because nothing here removes them: Home and Office from
        // setUp stay saved through later calls. The SSID is wrapped in quotes, the form
        // WifiConfiguration keeps.
        configs.forEach { wm.addNetwork(WifiConfiguration().apply { SSID = "\"$it\""; allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK) }) }
        // The connection info is replaced on every call, so a call with connected = null leaves a
        // WifiInfo with no network, which disconnects.
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().apply {
            if (connected != null) {
                // The link speed of 72 is the "72 Mbps" that the status lines assert.
                setSSID(WifiSsid.fromBytes(connected.toByteArray())); networkId = 1; rssi = -50; linkSpeed = 72
                // ASSOCIATING is what the widgets and APStatus report as connecting; COMPLETED
                // counts as connected.
                supplicantState = if (associating) SupplicantState.ASSOCIATING else SupplicantState.COMPLETED
                // An address is set only on a completed link, and the 2x1 status line shows it
                // after the speed.
                if (!associating) setInetAddress(InetAddress.getByName("192.168.1.5"))
            }
        })
    }

    /** On a device a started foreground service is listed by getRunningServices; Robolectric lists what the test sets. */
    private fun monitorRunning(running: Boolean) = shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(
        if (running) listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, MonitorService::class.java) }) else listOf())

    /** The launcher binds a new id to the provider, as its appwidget-provider xml names it. */
    private fun place(provider: Class<out AppWidgetProvider>, configure: Class<out Activity>): Int {
        // Installs the provider together with its config activity, so awm.getAppWidgetInfo(id) can
        // later give host() the provider's component.
        val info = AppWidgetProviderInfo().apply { this.provider = ComponentName(app, provider); this.configure = ComponentName(app, configure) }
        shadowOf(awm).addInstalledProvider(info)
        // nextId++ returns the old value, so the id that is bound is the one returned. Every
        // widget starts at 110x40, the size at which the 2x1 widget uses layout_ap_widget_large.
        return nextId++.also { shadowOf(awm).bindAppWidgetId(it, info.provider); awm.updateAppWidgetOptions(it, size(110, 40)) }
    }

    private fun size(width: Int, height: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height) }

    /** A broadcast the widget host sends to the widget's own provider. */
    private fun host(id: Int, action: String, extras: Bundle = Bundle()) {
        // The explicit component sends the broadcast to this widget's provider alone. Extras go on
        // after the id, so a restore can add the old and new id arrays. The idle lets the
        // provider's main-thread work finish before the asserts.
        app.sendBroadcast(Intent(action).setComponent(awm.getAppWidgetInfo(id).provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtras(extras))
        idle()
    }

    /** The screen turns on: the monitor's UserPresentReceiver has WidgetIntentService send the state to the widgets. */
    private fun redraw() { app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT)); runServices() }

    private fun <A : Activity> configure(cls: Class<A>, id: Int, choose: (A) -> Unit = {}): A {
        // The same action and id extra the launcher would send, which the config activity reads to
        // know which widget it is setting up.
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // setup() runs create, start and resume. The idle that follows lets work the activity
        // posted, such as filling its spinners, land before choose touches the views.
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle(); choose(activity); idle()
        // The positive button saves the choices and starts services, which is why runServices
        // follows here rather than a plain idle.
        activity.findViewById<Button>(R.id.positiveButton).performClick()
        runServices()
        return activity
    }

    /** Runs the services the code started, as Android would (WidgetIntentService on its worker), then the broadcasts they sent. */
    private fun runServices() {
        // Delivers the queued broadcasts first, so services started by their receivers are in the
        // started list.
        idle()
        // toList drains the started intents before any is run, so a service started while these
        // run waits for the next runServices call.
        for (intent in generateSequence { shadowOf(app).nextStartedService }.toList()) when (intent.component?.className) {
            // Only the first MonitorService start builds the service and marks it running; a
            // repeated start from a later configure is dropped, which keeps one set of its
            // receivers registered.
            MonitorService::class.java.name -> if (monitor == null) {
                monitor = Robolectric.buildService(MonitorService::class.java, intent).create().startCommand(0, 1)
                monitorRunning(true)
            }
            // A new WidgetIntentService is built for each start, with flags 0 and start id 1, and
            // it handles that one intent.
            WidgetIntentService::class.java.name -> Robolectric.buildService(WidgetIntentService::class.java, intent).create().startCommand(0, 1)
        }
        // A worker's looper that has just quit takes no more work and has none left.
        ShadowLooper.getAllLoopers().forEach { runCatching { shadowOf(it).idle() } }
        // Runs whatever the workers posted back to the main thread, such as widget updates.
        idle()
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * The view comes from the last RemoteViews that the code gave the shadow AppWidgetManager for
     * this id, so it reflects only the latest redraw.
     */
    private fun text(id: Int, viewId: Int) = shadowOf(awm).getViewFor(id).findViewById<TextView>(viewId).text.toString()
    /**
     * Returns the resource id the ImageView's drawable was created from, which the tests compare
     * against R.drawable values.
     */
    private fun icon(id: Int, viewId: Int) = shadowOf(shadowOf(awm).getViewFor(id).findViewById<ImageView>(viewId).drawable).createdFromResId
    private fun visible(id: Int, viewId: Int) = shadowOf(awm).getViewFor(id).findViewById<View>(viewId).visibility
    private fun s(res: Int) = app.getString(res)
    /**
     * Reads the layoutId in the shadow's private widgetInfos entry for the id, which is the layout
     * of the RemoteViews last given for that widget.
     */
    private fun layout(id: Int) = ReflectionHelpers.getField<Int>(ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(awm), "widgetInfos")[id], "layoutId")

    /** Picks a colour in the colours popup that the selector opens: a preset, or a new custom one through the hue picker. */
    private fun pickColor(activity: Activity, selector: Int, preset: Int? = null, hue: Int? = null) {
        // Clicking the selector opens a popup, and latestPopupWindow returns that popup's content.
        activity.findViewById<View>(selector).performClick()
        val popup = shadowOf(app).latestPopupWindow.contentView
        // A preset is chosen by its position in the preset grid; preset = 2 in the large widget
        // test selects the third preset colour.
        if (preset != null) popup.findViewById<GridView>(R.id.colorGridPreset).performItemClick(null, preset, 0)
        else {
            // The add button opens a second popup, so latestPopupWindow is read again to reach the
            // hue picker.
            popup.findViewById<View>(R.id.colorPickerAdd).performClick()
            val huePopup = shadowOf(app).latestPopupWindow.contentView
            // hue is required whenever preset is null; the !! throws if both are missing.
            huePopup.findViewById<HuePickerView>(R.id.huePickerView).setColor(hue!!, true)
            huePopup.findViewById<View>(R.id.huePickerOkay).performClick()
        }
    }

    // The 2x1 widget, configured as a user would, shows its network's state and follows Wi-Fi.
    @Test
    fun largeWidgetShowsItsNetworkAsWifiChanges() {
        val id = place(APWidgetProvider::class.java, APWidgetLargeConfigActivity::class.java)
        val activity = configure(APWidgetLargeConfigActivity::class.java, id) { a ->
            val spinner = a.findViewById<Spinner>(R.id.ssidSpinner)
            // first throws if Office is not in the spinner. Office is saved but not in range here,
            // so the widget starts out of range.
            spinner.setSelection((0 until spinner.count).first { (spinner.getItemAtPosition(it) as AccessPoint).ssid == "Office" })
            // Lets the spinner's selection listener run before the alias text is typed for that
            // network.
            idle()
            a.findViewById<EditText>(R.id.aliasLabelEditText).setText("Work")
            // This switch is what the test later reads back as turnWifiOff on the shortcut.
            a.findViewById<View>(R.id.ifConnectedSwitch).performClick()
            pickColor(a, R.id.backgroundColorSelector, preset = 2)
            pickColor(a, R.id.foregroundColorSelector, hue = 0xFF123456.toInt())
            // Calls the listener directly with progress 128 and fromUser true; the saved
            // backgroundAlpha is that same 128.
            shadowOf(a.findViewById<SeekBar>(R.id.opacitySeekBar)).onSeekBarChangeListener.onProgressChanged(a.findViewById(R.id.opacitySeekBar), 128, true)
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val widget = prefs.loadWidget(id)!!
        assertEquals(listOf("AP_2X1", app.loadPresetColors()[2], 0xFF123456.toInt(), 128),
            listOf(widget.type, widget.backgroundColorInt, widget.foregroundColorInt, widget.backgroundAlpha))
        // The hue-picked colour is also added to the stored custom colours, as a list of that one
        // value.
        assertEquals(listOf(0xFF123456.toInt()), prefs.loadCustomColors())
        // The alias is stored per SSID, keyed by "Office", not per widget id.
        assertEquals("Work", prefs.loadAliasLabel("Office"))
        assertTrue(prefs.loadShortcut(id)!!.turnWifiOff)

        assertEquals("Work", text(id, R.id.widgetTitleTextView))
        // With Office saved but missing from the scan, the widget shows out of range and the help
        // icon.
        assertEquals(s(R.string.apStatusOutOfRange), text(id, R.id.widgetStatusTextView))
        assertEquals(R.drawable.ic_help_dark_14dp, icon(id, R.id.statusIndicatorImageView))

        // The saved networks from setUp remain, so Office is now saved, joined and in range.
        wifi(connected = "Office", scans = listOf("Office" to "[WPA2-PSK]"))
        redraw()
        // A completed link shows the speed from wifi(), 72, followed by the address.
        assertEquals("72 Mbps, 192.168.1.5", text(id, R.id.widgetStatusTextView))
        assertEquals(R.drawable.ic_check_circle, icon(id, R.id.statusIndicatorImageView))
    }

    // The 1x1 widget puts the signal and speed on its second line; a resize makes it wide.
    @Test
    fun smallWidgetShowsTwoStatusLinesAndWidensOnResize() {
        val id = place(APWidgetProvider1x1::class.java, APWidgetSmallConfigActivity::class.java)
        // With no choose, the widget keeps the config activity's default network, which the
        // asserts show to be Home.
        configure(APWidgetSmallConfigActivity::class.java, id)
        assertEquals("AP_1X1", prefs.loadWidget(id)!!.type)
        assertEquals("Home", text(id, R.id.widgetTitleTextView))
        assertEquals(s(R.string.apStatusConnected), text(id, R.id.widgetStatusTextView))
        // The percentage is derived from the rssi of -50, so only its form is matched, not its
        // value.
        assertTrue(text(id, R.id.widgetStatus2TextView).matches(Regex("\\d+%, 72 Mbps")))

        wifi(enabled = false)
        redraw()
        // With Wi-Fi off the first line says so and the second line is empty.
        assertEquals(listOf(s(R.string.networkWifiStateOff), ""), listOf(text(id, R.id.widgetStatusTextView), text(id, R.id.widgetStatus2TextView)))
        assertEquals(R.drawable.ic_signal_wifi_off, icon(id, R.id.statusIndicatorImageView))

        // A width of 250 at the same height makes the provider switch to the wide 1x1 layout.
        awm.updateAppWidgetOptions(id, size(250, 40))
        host(id, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        assertEquals(R.layout.layout_ap_widget_small_1_wide, layout(id))
    }

    // The simple widget shows only its title and status icon, redrawn on a finished scan.
    @Test
    fun simpleWidgetRedrawsItsIconWhenAScanCompletes() {
        val id = place(APWidgetProviderSimple::class.java, APWidgetSimpleConfigActivity::class.java)
        configure(APWidgetSimpleConfigActivity::class.java, id)
        assertEquals("Home", text(id, R.id.widgetTitleTextView))
        assertEquals(R.drawable.ic_check_circle, icon(id, R.id.statusIndicatorImageView))

        // Wi-Fi stays on but not connected, with Home still in range, so Home reads as available
        // and the icon becomes the power switch.
        wifi(scans = listOf("Home" to "[WPA2-PSK]"))
        // SCAN_RESULTS_AVAILABLE_ACTION goes to the monitor's scan receiver, which starts
        // WidgetIntentService; runServices then runs it.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        runServices()
        assertEquals(R.drawable.ic_power_switch_accent_18dp, icon(id, R.id.statusIndicatorImageView))
    }

    // The second small widget shows a signal icon and a details button while in range.
    @Test
    fun small2WidgetShowsSignalAndDetailsOnlyInRange() {
        val id = place(APWidgetProviderSmall2::class.java, APWidgetSmall2ConfigActivity::class.java)
        configure(APWidgetSmall2ConfigActivity::class.java, id)
        assertEquals("AP_SMALL_2", prefs.loadWidget(id)!!.type)
        // An rssi of -50 maps to the full-signal icon.
        assertEquals(R.drawable.ic_signal_wifi_4, icon(id, R.id.signalImageView))
        assertEquals(View.VISIBLE, visible(id, R.id.wifiDetailsImageView))

        // Only Cafe is in range, so the widget's network Home is out of range: the signal icon
        // drops to 0 and the details button is hidden.
        wifi(connected = "Cafe", scans = listOf("Cafe" to "[ESS]"))
        redraw()
        assertEquals(R.drawable.ic_signal_wifi_0, icon(id, R.id.signalImageView))
        assertEquals(R.drawable.ic_help_dark_14dp, icon(id, R.id.statusIndicatorImageView))
        assertEquals(View.INVISIBLE, visible(id, R.id.wifiDetailsImageView))
    }

    // The status widget names the current network by its label and says when Wi-Fi or location is off.
    @Test
    fun statusWidgetShowsTheCurrentNetworkWifiOffAndLocationOff() {
        val id = place(StatusWidgetProvider::class.java, StatusWidgetConfigActivity::class.java)
        configure(StatusWidgetConfigActivity::class.java, id) { a ->
            assertEquals("Home", a.findViewById<TextView>(R.id.ssidNameTextView).text.toString())
            a.findViewById<EditText>(R.id.aliasLabelEditText).setText("Casa")
            // Position 2 is saved as filterIndex 2.
            a.findViewById<Spinner>(R.id.pickerFlagsSpinner).setSelection(2)
            // This switch is saved as wifiOffFirst.
            a.findViewById<View>(R.id.ifConnectingSwitch).performClick()
        }
        val widget = prefs.loadWidget(id)!!
        assertEquals(listOf("STATUS_1X1", 2, true), listOf(widget.type, widget.filterIndex, widget.wifiOffFirst))
        assertEquals("Casa", text(id, R.id.widgetTitleTextView))
        assertEquals(R.drawable.ic_wifi_signal_4, icon(id, R.id.signalStrengthImageView))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(visible(id, R.id.wifiDetailsImageView), visible(id, R.id.haveInRangeImageView)))

        wifi(enabled = false)
        redraw()
        assertEquals(s(R.string.networkWifiStateOff), text(id, R.id.widgetTitleTextView))
        assertEquals(R.drawable.ic_signal_wifi_off, icon(id, R.id.signalStrengthImageView))

        // Wi-Fi is on and not connected; location off then takes over the title and the icon.
        wifi(scans = listOf("Cafe" to "[ESS]"))
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        redraw()
        assertEquals(s(R.string.apStatusLocationDisabled), text(id, R.id.widgetTitleTextView))
        assertEquals(R.drawable.ic_location_off, icon(id, R.id.signalStrengthImageView))
        // Location off, and then background location denied: the title opens the app, which tells
        // how to fix it.
        for (denied in listOf(false, true)) {
            if (denied) {
                shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
                shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                redraw()
                assertEquals(s(R.string.apStatusBackgroundLocationDisabled), text(id, R.id.widgetTitleTextView))
            }
            // Drains the activities started so far, so that the next nextStartedActivity is the
            // one the click starts.
            generateSequence { shadowOf(app).nextStartedActivity }.count()
            // Clicking a view built from RemoteViews fires the pending intent set on it, here one
            // that opens MainActivity.
            shadowOf(awm).getViewFor(id).findViewById<View>(R.id.widgetTitleTextView).performClick()
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    /**
     * Created on the first bind and shared by both list widgets in that test.
     */
    private val listService by lazy { Robolectric.setupService(ListWidgetRemoteViewsService::class.java) }
    /**
     * Each bound factory with its intent, kept so tearDown can destroy it.
     */
    private val bound = mutableListOf<Pair<IRemoteViewsFactory, Intent>>()

    /** Binds the list widget's RemoteViewsService with the intent its ListView was given, as the launcher does while it shows. */
    private fun bind(id: Int): IRemoteViewsFactory {
        val list = shadowOf(awm).getViewFor(id).findViewById<ListView>(R.id.listWidgetListView)
        // The private adapter that setRemoteAdapter attaches to the ListView holds the service
        // intent, which carries what lets the service tell the widgets apart.
        val intent = ReflectionHelpers.getField<RemoteViewsAdapter>(list, "mRemoteAdapter").remoteViewsServiceIntent
        return IRemoteViewsFactory.Stub.asInterface(listService.onBind(intent)).also { bound += it to intent }
    }

    /**
     * onDataSetChanged makes the factory reload before count and getViewAt are read, so each call
     * reflects the current Wi-Fi state.
     */
    private fun IRemoteViewsFactory.rows(): List<RemoteViews> { onDataSetChanged(); return (0 until count).map { getViewAt(it) } }

    /**
     * Inflates the row into a throwaway FrameLayout parent so its TextView and text colour can be
     * read.
     */
    private fun RemoteViews.text(viewId: Int) = apply(app, FrameLayout(app)).findViewById<TextView>(viewId)
    /** The fill-in intent of a row's view, which the launcher merges into the list's template on a tap. */
    private fun RemoteViews.fillIn(viewId: Int): Intent = ReflectionHelpers.getField<List<Any>>(this, "mActions")
        .first { it.javaClass.simpleName == "SetOnClickResponse" && ReflectionHelpers.getField<Int>(it, "mViewId") == viewId }
        .let { ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(it, "mResponse"), "mFillIntent") }

    // Each list widget lists the networks in range, connected first, in its own theme, with the taps each needs.
    @Test
    fun listWidgetsListNetworksInTheirOwnTheme() {
        // Lab uses WPA2 and is not saved, Cafe is open, and Home is joined.
        wifi(connected = "Home", scans = listOf("Home" to "[WPA2-PSK]", "Lab" to "[WPA2-PSK]", "Cafe" to "[ESS]"))
        val dark = place(ListWidgetProvider::class.java, ListWidgetConfigActivity::class.java)
        // Theme position 1 gives the dark list; the light widget keeps the default theme.
        configure(ListWidgetConfigActivity::class.java, dark) { it.findViewById<Spinner>(R.id.themeSpinner).setSelection(1) }
        val light = place(ListWidgetProvider::class.java, ListWidgetConfigActivity::class.java)
        configure(ListWidgetConfigActivity::class.java, light)
        assertEquals(s(R.string.listWidgetProviderTitle), text(dark, R.id.widgetTitleTextView))

        val (darkList, lightList) = listOf(dark, light).map { bind(it) }
        val rows = darkList.rows()
        // The joined Home comes first, followed by Cafe and then Lab.
        assertEquals(listOf("Home", "Cafe", "Lab"), rows.map { it.text(R.id.listWidgetItemTitle).text.toString() })
        // Percentages depend on the rssi, so they are replaced by N% before comparing; Lab, which
        // is secured and not saved, needs config.
        assertEquals(listOf("72 Mbps N% 192.168.1.5", "${s(R.string.apStatusOpen)} N%", s(R.string.apStatusNeedsConfig)),
            rows.map { it.text(R.id.listWidgetItemStatus).text.replace(Regex("\\d+%"), "N%") })
        assertEquals(Color.WHITE, rows[0].text(R.id.listWidgetItemTitle).currentTextColor)
        // Only the open Cafe row carries the connect-to-open extra, and it carries it as an empty
        // string.
        assertEquals(listOf(null, "", null), rows.map { it.fillIn(R.id.listWidgetItemTitle).getStringExtra(ConnectActivity.EXTRA_ACTION_CONNECT_TO_OPEN) })
        // The unsaved secured Lab row opens Wi-Fi settings when tapped.
        assertTrue(rows[2].fillIn(R.id.listWidgetItemTitle).hasExtra(ConnectActivity.EXTRA_ACTION_WIFI_SETTINGS))
        assertEquals(Color.BLACK, lightList.rows()[0].text(R.id.listWidgetItemTitle).currentTextColor)

        // With Wi-Fi off the list shows the labelled networks, each tap connecting.
        wifi(enabled = false)
        redraw()
        val off = darkList.rows().single()
        assertEquals(listOf("Home", s(R.string.networkWifiStateOff)), listOf(R.id.listWidgetItemTitle, R.id.listWidgetItemStatus).map { off.text(it).text.toString() })
        // The row's status view starts ConnectActivity when tapped.
        assertEquals(ConnectActivity::class.java.name, off.fillIn(R.id.listWidgetItemStatus).component!!.className)
    }

    // The app starts its monitor, which runs in the foreground with its receivers; a Wi-Fi
    // broadcast they get reaches WidgetIntentService, and every stored widget redraws.
    @Test
    fun monitorTurnsWifiBroadcastsIntoRedrawnWidgets() {
        val status = place(StatusWidgetProvider::class.java, StatusWidgetConfigActivity::class.java)
        configure(StatusWidgetConfigActivity::class.java, status)
        val large = place(APWidgetProvider::class.java, APWidgetLargeConfigActivity::class.java)
        configure(APWidgetLargeConfigActivity::class.java, large)
        // The monitor was created by the first configure's runServices; the second configure's
        // start was dropped.
        val service = monitor!!.get()
        assertEquals(s(R.string.wifiStatusServiceChannelId), shadowOf(service).lastForegroundNotification.channelId)

        // Only the enabled flag changes, while the scans and connection from setUp stay; the
        // broadcast alone drives the redraw.
        wm.isWifiEnabled = false
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED))
        runServices()
        assertEquals(s(R.string.networkWifiStateOff), text(status, R.id.widgetTitleTextView))
        assertEquals(s(R.string.networkWifiStateOff), text(large, R.id.widgetStatusTextView))

        wifi(connected = "Cafe", scans = listOf("Cafe" to "[ESS]"))
        // The CONNECTED wifi NetworkInfo reaches the monitor's Wi-Fi receiver, which triggers the
        // redraw.
        app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)))
        runServices()
        assertEquals("Cafe", text(status, R.id.widgetTitleTextView))
        // The large widget kept its default network, Home, which is now out of range because only
        // Cafe is scanned.
        assertEquals(s(R.string.apStatusOutOfRange), text(large, R.id.widgetStatusTextView))

        // A snapshot taken before destroy, so the difference afterwards is exactly what the
        // monitor unregistered.
        val receivers = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
        monitor!!.destroy()
        // The list minus the set keeps registration order, so the order of the four receiver
        // classes is asserted too.
        assertEquals(listOf(WifiStateReceiver::class.java, ScanResultsReceiver::class.java, UserPresentReceiver::class.java, LocationModeReceiver::class.java),
            (receivers - shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.toSet()).map { it.javaClass })
    }

    // A resize switches the 2x1 widget to its tall layout; restoring moves its prefs to the new
    // id, deleting drops them, and with no widget left the monitor stops.
    @Test
    fun resizeRestoreAndDeleteFollowTheHost() {
        val id = place(APWidgetProvider::class.java, APWidgetLargeConfigActivity::class.java)
        configure(APWidgetLargeConfigActivity::class.java, id)
        // At the starting size of 110x40, the 2x1 widget uses its normal layout.
        assertEquals(R.layout.layout_ap_widget_large, layout(id))
        awm.updateAppWidgetOptions(id, size(110, 110))
        host(id, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        assertEquals(R.layout.layout_ap_widget_large_tall, layout(id))

        // Binds the new id to the same provider, as a host does before it sends the restore.
        shadowOf(awm).bindAppWidgetId(42, awm.getAppWidgetInfo(id).provider)
        // The old id array and the new id array pair up by position: id maps to 42.
        host(42, AppWidgetManager.ACTION_APPWIDGET_RESTORED, Bundle().apply {
            putIntArray(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, intArrayOf(id)); putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(42)) })
        assertEquals(listOf(null, null), listOf(prefs.loadWidget(id), prefs.loadShortcut(id)))
        // The moved records keep their values: the widget's sizeType of 3 and the shortcut's
        // network, Home.
        assertEquals(listOf(3, "Home"), listOf(prefs.loadWidget(42)!!.sizeType, prefs.loadShortcut(42)!!.ssid))
        assertEquals(R.layout.layout_ap_widget_large_tall, layout(42))

        // Deleting the last widget removes both its records.
        host(42, AppWidgetManager.ACTION_APPWIDGET_DELETED)
        assertEquals(listOf(null, null), listOf(prefs.loadWidget(42), prefs.loadShortcut(42)))
        // DISABLED, sent once no widget is left, makes the provider stop MonitorService.
        host(42, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    // The AP widgets' status line: a stopped monitor, location off, and a link still being set up.
    @Test
    fun statusLineTellsMonitorOffLocationOffAndConnecting() {
        val id = place(APWidgetProvider::class.java, APWidgetLargeConfigActivity::class.java)
        configure(APWidgetLargeConfigActivity::class.java, id)
        // Only the running-services list changes; the service and its receivers stay, so the
        // redraw still arrives.
        monitorRunning(false)
        redraw()
        assertEquals(s(R.string.statusServiceOff), text(id, R.id.widgetStatusTextView))
        // The monitor error button is shown and the refresh button is removed.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(visible(id, R.id.refreshMonitorError), visible(id, R.id.refreshImageButton)))

        monitorRunning(true)
        // Wi-Fi is on with no link and no scans, so the network's status is unknown, and location
        // off is added after a colon.
        wifi()
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        redraw()
        assertEquals("${s(R.string.apStatusUnknown)}: ${s(R.string.apStatusLocationDisabled)}", text(id, R.id.widgetStatusTextView))
        assertEquals(R.drawable.ic_location_off, icon(id, R.id.statusIndicatorImageView))

        // An associating link shows the connecting text instead of the speed and address.
        wifi(connected = "Home", associating = true)
        redraw()
        assertEquals(s(R.string.detailedState_CONNECTING), text(id, R.id.widgetStatusTextView))
    }

    // What the AP widgets draw from: the state of one network as Wi-Fi, range, saved config, location and permission say.
    @Test
    fun apStatusFollowsWifiRangeConfigLocationAndPermission() {
        // A new WifiConnection is made for each call, so every status reads the state as it stands
        // at that moment.
        fun status(ssid: String) = APStatus.of(app, WifiConnection(app), ssid)
        assertEquals(listOf(APStatus.CONNECTED, APStatus.NEEDS_CONFIG, APStatus.OUT_OF_RANGE, APStatus.NOT_FOUND),
            listOf("Home", "Cafe", "Office", "Nowhere").map { status(it) })
        // Office is associating and becomes CONNECTING; Home is saved, in range and not joined, so
        // it is AVAILABLE.
        wifi(connected = "Office", associating = true, scans = listOf("Home" to "[WPA2-PSK]"))
        assertEquals(listOf(APStatus.CONNECTING, APStatus.AVAILABLE), listOf(status("Office"), status("Home")))
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(APStatus.BACKGROUND_LOCATION_DISABLED, status("Nowhere"))
        // With coarse location denied as well, LOCATION_DISABLED is reported in place of the
        // background status.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(APStatus.LOCATION_DISABLED, status("Nowhere"))
        wifi(enabled = false)
        // Both permissions are still denied here, yet Wi-Fi off gives WIFI_DISABLED, so Wi-Fi
        // state outranks location.
        assertEquals(APStatus.WIFI_DISABLED, status("Home"))
    }

    // On the first run the notice opens first; its OK hands back to the configuration, which stays open.
    @Test
    fun firstRunNoticeOkKeepsConfiguring() {
        // With both location permissions denied, the config activity opens the notice for a result
        // during setup.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val config = Robolectric.buildActivity(StatusWidgetConfigActivity::class.java, Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, place(StatusWidgetProvider::class.java, StatusWidgetConfigActivity::class.java))).setup().get()
        val notice = shadowOf(config).nextStartedActivityForResult
        val dialog = Robolectric.buildActivity(MainActivityDialog::class.java, notice.intent).setup().get()
        dialog.findViewById<View>(R.id.positiveButton).performClick()
        // Hands the dialog's result code back to the config activity with no data intent.
        shadowOf(config).receiveResult(notice.intent, shadowOf(dialog).resultCode, null)
        assertTrue(!config.isFinishing)
    }

    // With no saved network to pick, an AP widget can't be confirmed; off any network the status
    // widget is saved without a label.
    @Test
    fun emptyChoiceKeepsOkOffOrSavesNoLabel() {
        // Removes every saved network, including Home and Office from setUp.
        wm.configuredNetworks.forEach { wm.removeNetwork(it.networkId) }
        wifi(scans = listOf("Cafe" to "[ESS]"))
        val ap = Robolectric.buildActivity(APWidgetLargeConfigActivity::class.java, Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, place(APWidgetProvider::class.java, APWidgetLargeConfigActivity::class.java))).setup().get()
        // The only network in range, the open and unsaved Cafe, is not offered, so the spinner is
        // empty.
        assertEquals(0, ap.findViewById<Spinner>(R.id.ssidSpinner).count)
        assertTrue(!ap.findViewById<Button>(R.id.positiveButton).isEnabled)

        val id = place(StatusWidgetProvider::class.java, StatusWidgetConfigActivity::class.java)
        // Configured while connected to nothing, the status widget is still saved and returns
        // RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(configure(StatusWidgetConfigActivity::class.java, id)).resultCode)
        assertEquals("STATUS_1X1", prefs.loadWidget(id)!!.type)
        assertTrue(prefs.allAliases.isEmpty())
    }
}
