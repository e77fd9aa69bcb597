/*
 * Covers the Wi-Fi screens other than connecting: MainActivity's toggle, settings and notice
 * actions, ScanActivity's scan and how it ends, WifiDetailsActivity's readout and copy, and
 * APPickerActivity's list, taps and refresh. State comes from Net (scan results, saved networks
 * and a faked connection), and the main looper is idled after each start so that posted work and
 * broadcasts have run before anything is asserted. Results are read from started activities and
 * services, toasts, view texts and visibilities, the clipboard and Wi-Fi's enabled state.
 */
package net.melretro.wifishortcuts

import android.content.ClipboardManager
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.services.WidgetIntentService
import net.melretro.wifishortcuts.settings.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiActionsTest {
    private val app get() = Net.app
    private val pick = WifiManager.ACTION_PICK_WIFI_NETWORK

    /**
     * Builds MainActivity up to resumed with a bare intent carrying only the action under test.
     */
    private fun main(action: String) = Robolectric.buildActivity(MainActivity::class.java, Intent(action)).setup().get()
    /**
     * Asserts the view is visible before clicking it, since performClick alone would also fire on
     * a hidden view.
     */
    private fun TextView.tap() = also { assertEquals(View.VISIBLE, visibility) }.performClick()
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    // TOGGLE_WIFI toggles Wi-Fi with its toast; WIFI_SETTINGS opens the Wi-Fi picker.
    @Test
    fun mainActivityTogglesWifiAndOpensSettings() {
        // Wi-Fi starts enabled, so the first toggle turns it off and the second turns it back on.
        val off = main(MainActivity.ACTION_TOGGLE_WIFI)
        Net.idle()
        assertFalse(Net.wm.isWifiEnabled)
        assertTrue(Net.toasted(app.getString(R.string.disablingWifi)) && off.isFinishing)
        main(MainActivity.ACTION_TOGGLE_WIFI)
        Net.idle()
        assertTrue(Net.wm.isWifiEnabled && Net.toasted(app.getString(R.string.enablingWifi)))
        assertEquals(pick, shadowOf(main(MainActivity.ACTION_WIFI_SETTINGS)).nextStartedActivity.action)
    }

    // The notices and help show their dialogs; "do not show again" stops ConnectActivity opening the notice.
    @Test
    fun mainActivityNoticesShowTheirDialogs() {
        // Each notice pairs its action with the title it must show; its positive button must
        // finish the activity, and the action names the failing case.
        for ((action, title) in listOf(MainActivity.ACTION_WHATS_NEW to R.string.shortcutsWhatsNew,
                MainActivity.ACTION_SMART_NETWORK_SWITCH_NOTICE to R.string.appName,
                MainActivity.ACTION_PERMISSIONS_HELP to R.string.permAboutTitle)) {
            val a = main(action)
            assertEquals(app.getString(title), text(a, R.id.dialogTitleTitleTextView))
            a.findViewById<Button>(R.id.positiveButton).tap()
            assertTrue(action, a.isFinishing)
        }
        // Tapping either notice's text opens the other notice, in both directions.
        val switch = main(MainActivity.ACTION_SMART_NETWORK_SWITCH_NOTICE)
        switch.findViewById<TextView>(R.id.noticeTextView).performClick()
        assertEquals(MainActivity.ACTION_WIFI_OFF_FIRST_NOTICE, shadowOf(switch).nextStartedActivity.action)
        val notice = main(MainActivity.ACTION_WIFI_OFF_FIRST_NOTICE)
        notice.findViewById<TextView>(R.id.noticeTextView).performClick()
        assertEquals(MainActivity.ACTION_SMART_NETWORK_SWITCH_NOTICE, shadowOf(notice).nextStartedActivity.action)
        // The positive button records the Wi-Fi-off notice as shown, so the connect below starts
        // no notice, unlike the first connect in ConnectTest.
        notice.findViewById<Button>(R.id.positiveButton).tap()
        assertTrue(AppPreferences.getInstance().hasWifiFirstNoticeBeenShown() && notice.isFinishing)
        Net.setUp(listOf(Net.scan("Home"), Net.scan("Cafe", caps = "[ESS]")), "Home")
        val connect = Net.start(ConnectActivity.createConnectToIntent(app, Shortcut("Home")))
        assertNull(shadowOf(connect).nextStartedActivity)
    }

    // A refresh scans; on its timeout WidgetIntentService is told the scan is complete.
    @Test
    fun scanActivityNotifiesWidgetsOnTimeout() {
        // No results at all, so nothing ends the scan early and the activity stays open until its
        // timeout.
        Net.setUp(emptyList())
        val scan = Robolectric.buildActivity(ScanActivity::class.java, ScanActivity.createIntent(app, 7)).setup().get()
        Net.idle()
        assertFalse(scan.isFinishing)
        // Moves the main looper's clock ahead ten seconds, which the test relies on to pass the
        // scan's timeout.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The notice to widgets is a service start carrying the "WIFI_SCAN_COMPLETE" action.
        assertEquals("WIFI_SCAN_COMPLETE", Net.nextService(WidgetIntentService::class.java)!!.action)
        assertTrue(scan.isFinishing)
    }

    // Results end the scan early; no permission or location off give their toasts.
    @Test
    fun scanActivityResultsAndFailures() {
        // Here the scan finds results, so the activity finishes as soon as the looper is idled.
        Net.setUp(listOf(Net.scan("Home"), Net.scan("Cafe")))
        val scan = Robolectric.buildActivity(ScanActivity::class.java, ScanActivity.createIntent(app, 7)).setup().get()
        Net.idle()
        assertTrue(scan.isFinishing)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        Robolectric.buildActivity(ScanActivity::class.java, ScanActivity.createIntent(app, 7)).setup()
        Net.idle()
        assertTrue(Net.toasted(app.getString(R.string.locationRequired)))
        // Location stays off here; the test only requires that the permission-denied toast was
        // shown.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        Robolectric.buildActivity(ScanActivity::class.java, ScanActivity.createIntent(app, 7)).setup()
        Net.idle()
        assertTrue(Net.toasted(app.getString(R.string.permLocationDenied)))
    }

    // The details of the connection show, and Copy puts them on the clipboard.
    @Test
    fun detailsShowConnectionAndCopy() {
        Net.setUp(listOf(Net.scan("Home"), Net.scan("Cafe")), "Home")
        Net.connect("Home")
        // A null SSID shows the current connection, the one Net.connect faked.
        val a = Robolectric.buildActivity(WifiDetailsActivity::class.java, WifiDetailsActivity.createIntent(app, null)).setup().get()
        val ids = listOf(R.id.wifiDetailsSSID, R.id.wifiDetailsLinkSpeed, R.id.wifiDetailsSignalStrength, R.id.wifiDetailsFrequency,
            R.id.wifiDetailsChannel, R.id.wifiDetailsIPAddress, R.id.wifiDetailsMACAddress)
        val shown = ids.map { text(a, it) }
        // The signal text includes a percentage, so it is removed from the list and checked on its
        // own by its dBm suffix below.
        assertEquals(listOf("Home", "72 Mbps", "5.2 GHz", "36", "192.168.1.5", "00:11:22:33:44:55"), shown - shown[2])
        assertTrue(shown[2].endsWith("% (-55 dBm)"))
        a.findViewById<TextView>(R.id.wifiDetailsCopyButton).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // The clip holds all seven shown values, the signal one included, joined by commas.
        assertEquals(shown.joinToString(","), clip.getItemAt(0).text)
        assertTrue(Net.toasted(app.getString(R.string.wifiDetailsCopiedToClipboard)))
        // a network in range but not connected shows its scan result
        val cafe = Robolectric.buildActivity(WifiDetailsActivity::class.java, WifiDetailsActivity.createIntent(app, "Cafe")).setup().get()
        // Cafe's scan result at 2437 MHz gives channel 6, and its BSSID ends in 10 plus 4, which
        // is 14.
        assertEquals(listOf("Cafe", "6", "00:11:22:33:44:14"), listOf(R.id.wifiDetailsSSID, R.id.wifiDetailsChannel, R.id.wifiDetailsMACAddress).map { text(cafe, it) })
    }

    private val pickerRows = listOf(R.id.pickerRow0, R.id.pickerRow1, R.id.pickerRow2, R.id.pickerRow3, R.id.pickerRow4, R.id.pickerRow5)
    /**
     * Reads the visible picker rows as SSID and status pairs, in row order.
     */
    private fun rows(a: android.app.Activity) = pickerRows.map { a.findViewById<View>(it) }.filter { it.visibility == View.VISIBLE }
        .map { text(it, R.id.pickerSSID) to text(it, R.id.pickerStatus) }
    /**
     * Same lookup as the activity version, but inside one row's view.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    // Up to six networks in range and not connected, saved first, then open; a tap acts by kind.
    @Test
    fun pickerListsNetworksAndTapsActByKind() {
        // Eight networks are in range. Home is connected and so left out, which leaves seven for
        // the six rows; Home, Office and Lab are saved, and Lab and Cafe are open.
        Net.setUp(listOf(Net.scan("Home"), Net.scan("Office"), Net.scan("Lab", caps = "[ESS]"), Net.scan("Cafe", caps = "[ESS]"),
            Net.scan("Neighbor"), Net.scan("Shop"), Net.scan("Far"), Net.scan("Park")), "Home", "Office", "Lab")
        Net.connect("Home")
        val a = Robolectric.buildActivity(APPickerActivity::class.java).setup().get()
        val saved = app.getString(R.string.pickerSaved); val sec = app.getString(R.string.pickerSecured)
        val shown = rows(a)
        // Lab is both saved and open and is shown as saved; then comes Office, then the open,
        // unsaved Cafe.
        assertEquals(listOf("Lab" to saved, "Office" to saved, "Cafe" to app.getString(R.string.pickerOpen)), shown.take(3))
        assertEquals(listOf(sec, sec, sec), shown.drop(3).map { it.second })
        val icon = { row: Int -> shadowOf(a.findViewById<View>(row).findViewById<ImageView>(R.id.pickerSignalImageView).drawable).createdFromResId }
        // Row 2 (Cafe, open) has the plain full-signal icon; row 3, secured, has the lock variant.
        assertEquals(listOf(R.drawable.ic_signal_wifi_4, R.drawable.ic_signal_wifi_4_lock), listOf(icon(R.id.pickerRow2), icon(R.id.pickerRow3)))
        a.findViewById<View>(R.id.pickerRow1).performClick()
        val saveIntent = shadowOf(a).nextStartedActivity
        // A saved row starts a connect whose shortcut names that network, without the open-network
        // extra.
        assertEquals("Office", Shortcut.parse(saveIntent.getStringExtra("EXTRA_SHORTCUT")!!).ssid)
        assertFalse(saveIntent.hasExtra(ConnectActivity.EXTRA_ACTION_CONNECT_TO_OPEN))
        a.findViewById<View>(R.id.pickerRow2).performClick()
        // An open row's intent carries the open-network extra.
        assertTrue(shadowOf(a).nextStartedActivity.hasExtra(ConnectActivity.EXTRA_ACTION_CONNECT_TO_OPEN))
        // A secured network that is not saved cannot be connected from here, so its row opens the
        // Wi-Fi picker.
        a.findViewById<View>(R.id.pickerRow4).performClick()
        assertEquals(pick, shadowOf(a).nextStartedActivity.action)
        a.findViewById<TextView>(R.id.pickerMoreTextView).tap()
        assertEquals(pick, shadowOf(a).nextStartedActivity.action)
    }

    // Refresh scans again and lists what the new scan found.
    @Test
    fun pickerRefreshListsNewScan() {
        // Home is saved but not connected here, so it is listed; Cafe is open at -50 dBm.
        Net.setUp(listOf(Net.scan("Home"), Net.scan("Cafe", -50, "[ESS]")), "Home")
        val c = Robolectric.buildActivity(APPickerActivity::class.java).setup()
        // The new scan adds Bus at the stronger level of -40 dBm.
        Net.wifi.setScanResults(listOf(Net.scan("Home"), Net.scan("Cafe", -50, "[ESS]"), Net.scan("Bus", -40, "[ESS]")))
        c.get().findViewById<View>(R.id.refreshImageButton).performClick()
        Net.idle()
        // Saved Home comes first, then Bus ahead of Cafe.
        assertEquals(listOf("Home", "Bus", "Cafe"), rows(c.get()).map { it.first })
        // After an empty scan, the first row shows its status and signal again.
        for (found in listOf(emptyList(), listOf(Net.scan("Home")))) {
            Net.wifi.setScanResults(found)
            c.get().findViewById<View>(R.id.refreshImageButton).performClick()
            // Robolectric announces only a scan that found something; Android announces every one.
            app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            Net.idle()
        }
        val row = c.get().findViewById<View>(R.id.pickerRow0)
        // After an empty scan and then a scan that finds Home, row 0's status and signal icon must
        // be visible again.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.pickerStatus, R.id.pickerSignalImageView).map { row.findViewById<View>(it).visibility })
        // A refresh just before pause registers a receiver, so the check below shows that pausing
        // unregisters every receiver the activity's inner classes hold.
        c.get().findViewById<View>(R.id.refreshImageButton).performClick()
        c.pause()
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver.javaClass.enclosingClass == APPickerActivity::class.java })
    }
}
