/*
 * Tests Wi-Fi shortcuts against Robolectric's shadow WifiManager. Net holds the shared fixtures:
 * it grants location, loads scan results and saved networks, fakes a connection, and reads back
 * toasts and started services. ConnectTest starts ConnectActivity through the app's intents, or
 * runs ShortcutService and ActionHandler directly, then checks the network enabled last, the
 * toasts shown and what was started next. Runs that continue on another thread are followed by
 * await, which keeps the main looper going so that broadcasts and toasts posted there are
 * delivered.
 */
package net.melretro.wifishortcuts

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.TextView
import java.net.InetAddress
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.receivers.ScanResultsReceiver
import net.melretro.wifishortcuts.services.ActionHandler
import net.melretro.wifishortcuts.services.ShortcutService
import net.melretro.wifishortcuts.settings.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWifiManager

/** Networks, toasts and started components for the Wi-Fi action tests. */
internal object Net {
    /**
     * Read on each use rather than stored, because Net outlives a single test while each test runs
     * with a new application.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val wm get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val wifi: ShadowWifiManager get() = shadowOf(wm)

    /**
     * Builds a scan result at 2437 MHz. Its BSSID ends in 10 plus the SSID's length, so "Cafe"
     * gets 00:11:22:33:44:14. Caps of just "[ESS]" give an open network; the default caps give a
     * WPA2 one.
     */
    fun scan(ssid: String, level: Int = -50, caps: String = "[WPA2-PSK-CCMP][ESS]"): ScanResult =
        ShadowScanResult.newInstance(ssid, "00:11:22:33:44:" + (10 + ssid.length), caps, level, 2437)

    /** Grants location, puts [inRange] in the scan results and saves [saved]; returns the saved ids. */
    fun setUp(inRange: List<ScanResult>, vararg saved: String): List<Int> {
        // All three location permissions are granted so that the code under test can read scan
        // results instead of stopping at a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        wifi.setScanResults(inRange)
        // The ids come back in the order of saved, so ids[0] belongs to the first SSID named.
        return saved.map { ssid ->
            wm.addNetwork(WifiConfiguration().apply {
                SSID = "\"$ssid\""
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            })
        }
    }

    /**
     * Fakes a completed connection with BSSID 00:11:22:33:44:55, RSSI -55 dBm, 72 Mbps at 5180 MHz
     * and address 192.168.1.5. The details test expects these as text, for example 5.2 GHz and
     * channel 36.
     */
    fun connect(ssid: String, networkId: Int = 0) = wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also {
        shadowOf(it).apply {
            setSSID(ssid); setBSSID("00:11:22:33:44:55"); setNetworkId(networkId); setRssi(-55)
            setLinkSpeed(72); setFrequency(5180); setSupplicantState(SupplicantState.COMPLETED)
            setInetAddress(InetAddress.getByName("192.168.1.5"))
        }
    })

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Matches either a plain toast by its text or a custom toast whose customToastTextView holds
     * that text, so either kind the app shows counts.
     */
    fun toasted(text: String) = ShadowToast.showedToast(text) ||
        shadowOf(app).shownToasts.any { it.view?.findViewById<TextView>(R.id.customToastTextView)?.text?.toString() == text }

    /**
     * Builds the expected message: the resource formatted with the label and an empty second
     * argument.
     */
    fun msg(res: Int, label: String) = app.getString(res, label, "")

    /**
     * Takes started services off the queue until one of cls turns up or the queue is empty. The
     * services passed over are used up as well, so one call also clears everything started before.
     */
    fun nextService(cls: Class<*>): Intent? =
        generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == cls.name }

    /**
     * Builds ConnectActivity up to resumed, then idles the main looper so that the work it posted
     * has run before the caller asserts.
     */
    fun start(intent: Intent): Activity = Robolectric.buildActivity(ConnectActivity::class.java, intent).setup().get().also { idle() }

    /** Runs an intent through ShortcutService as Android does: on its worker thread, while the main looper runs. */
    fun runService(intent: Intent, done: () -> Boolean) {
        Robolectric.buildService(ShortcutService::class.java, intent).create().startCommand(0, 1)
        await(done)
    }

    /** Runs the main looper while another thread works, until [done] or 30 s. */
    fun await(done: () -> Boolean) {
        // The 30-second cap ends a wait whose condition never comes true, and the assertions after
        // it then fail. The final idle delivers anything posted during the last sleep.
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val app get() = Net.app

    private fun connectTo(s: Shortcut) = Net.start(ConnectActivity.createConnectToIntent(app, s))

    // A saved network in range is connected, with its toast; the Wi-Fi-off notice opens on Q+.
    @Test
    fun shortcutConnectsToSavedNetworkInRange() {
        // Only Home is saved, so ids[0] is Home's id; Cafe is open and not saved.
        val ids = Net.setUp(listOf(Net.scan("Cafe", caps = "[ESS]"), Net.scan("Home")), "Home")
        val activity = connectTo(Shortcut("Home"))
        assertEquals(ids[0], Net.wifi.lastEnabledNetwork.first)
        assertTrue(Net.toasted(Net.msg(R.string.connecting, "Home")))
        assertTrue(activity.isFinishing)
        // Each test starts with fresh preferences, so the Wi-Fi-off notice has not been shown yet
        // and its activity is started next.
        assertEquals(MainActivity.ACTION_WIFI_OFF_FIRST_NOTICE, shadowOf(activity).nextStartedActivity.action)
    }

    // Each network state gives its own message; out of range hands the connect to ShortcutService.
    @Test
    fun eachNetworkStateGivesItsMessage() {
        // Home is saved and connected, Guest is in range but not saved, Office is saved but out of
        // range, and Nowhere is neither.
        Net.setUp(listOf(Net.scan("Home"), Net.scan("Guest")), "Home", "Office")
        Net.connect("Home")
        connectTo(Shortcut("Home"))
        assertTrue(Net.toasted(Net.msg(R.string.alreadyConnected, "Home")))
        connectTo(Shortcut("Guest"))
        assertTrue(Net.toasted(Net.msg(R.string.needsConfig, "Guest")))
        connectTo(Shortcut("Nowhere"))
        assertTrue(Net.toasted(Net.msg(R.string.ssidNotFound, "Nowhere")))
        // Drains the started services so that the check after the Office shortcut sees only a
        // start that shortcut made.
        Net.nextService(ShortcutService::class.java)
        connectTo(Shortcut("Office"))
        assertFalse(Net.toasted(Net.msg(R.string.outOfRange, "Office")))
        assertNotNull(Net.nextService(ShortcutService::class.java))
        connectTo(Shortcut("Home").apply { turnWifiOff = true })
        assertFalse(Net.wm.isWifiEnabled)
        assertTrue(Net.toasted(app.getString(R.string.disablingWifi)))
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        // Wi-Fi goes back on so this run starts from the same Wi-Fi-on state as the cases before
        // it; with location off, the locationRequired toast is expected.
        Net.wm.isWifiEnabled = true
        connectTo(Shortcut("Office"))
        assertTrue(Net.toasted(app.getString(R.string.locationRequired)))
        // A raw shortcut string in the EXTRA_SHORTCUT extra whose leading field is empty; the test
        // expects the empty-SSID toast from it.
        Net.start(ConnectActivity.createIntent(app).putExtra("EXTRA_SHORTCUT", "\ttrue\tfalse\t\tfalse"))
        assertTrue(Net.toasted(app.getString(R.string.emptySSID)))
    }

    // With Wi-Fi off, ShortcutService enables it, scans and then connects.
    @Test
    fun wifiOffIsEnabledScannedAndConnected() {
        val ids = Net.setUp(listOf(Net.scan("Cafe", caps = "[ESS]"), Net.scan("Home")), "Home")
        Net.wm.isWifiEnabled = false
        connectTo(Shortcut("Home"))
        val service = Net.nextService(ShortcutService::class.java)!!
        // The wait ends on the connecting toast; after that the enabling and scanning toasts must
        // also have been shown.
        Net.runService(service) { Net.toasted(Net.msg(R.string.connecting, "Home")) }
        assertTrue(Net.wm.isWifiEnabled)
        assertTrue(Net.toasted(app.getString(R.string.enablingWifi)))
        assertTrue(Net.toasted(app.getString(R.string.scanning)))
        assertEquals(ids[0], Net.wifi.lastEnabledNetwork.first)
    }

    // When the service can't be started, the run goes on off the main thread, which stays free to deliver the scan.
    @Test
    fun wifiOffConnectsOffTheMainThreadWhenTheServiceCannotStart() {
        val ids = Net.setUp(listOf(Net.scan("Home")), "Home")
        Net.wm.isWifiEnabled = false
        val noService = object : ContextWrapper(app) {
            // Every startService call throws, as a start from the background can, so ActionHandler
            // has to carry on without the service.
            override fun startService(service: Intent?): ComponentName? = throw IllegalStateException("in background")
        }
        val started = System.currentTimeMillis()
        ActionHandler(noService).runShortcut(Shortcut("Home"), null)
        // runShortcut must return within a second, so enabling Wi-Fi and scanning do not hold up
        // the calling thread.
        assertTrue(System.currentTimeMillis() - started < 1000)
        Net.await { Net.wifi.lastEnabledNetwork != null }
        assertEquals(ids[0], Net.wifi.lastEnabledNetwork?.first)
    }

    // A run on the service's thread connects to a network that only the fresh scan finds in range.
    @Test
    fun serviceRunConnectsAfterFreshScan() {
        // Nothing is in range at first, so only the scan made during the run can find Office;
        // ids[1] is Office's id.
        val ids = Net.setUp(emptyList(), "Home", "Office")
        // Becomes true once a ScanResultsReceiver owned by "ScanCallable" is registered, meaning
        // the run is waiting for a scan.
        val rx = { shadowOf(app).registeredReceivers.any { (it.broadcastReceiver as? ScanResultsReceiver)?.owner == "ScanCallable" } }
        // The helper thread waits for that receiver before loading results and broadcasting them,
        // so the broadcast is not sent before anyone listens for it.
        Thread {
            while (!rx()) Thread.sleep(20)
            Net.wifi.setScanResults(listOf(Net.scan("Home"), Net.scan("Office")))
            app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        }.start()
        // Either outcome stops the wait, a connect or the out-of-range toast, so a failure ends it
        // early and shows up in the asserts below.
        Net.runService(ShortcutService.createRunShortcutIntent(app, Shortcut("Office"))) { Net.wifi.lastEnabledNetwork != null || Net.toasted(Net.msg(R.string.outOfRange, "Office")) }
        assertEquals(ids[1], Net.wifi.lastEnabledNetwork?.first)
        assertTrue(Net.toasted(Net.msg(R.string.connecting, "Office")))
    }

    // Open networks are added first (or Wi-Fi settings open when that fails); details and settings extras open what they name.
    @Test
    fun openNetworkAndExtras() {
        Net.setUp(listOf(Net.scan("Cafe", caps = "[ESS]"), Net.scan("Home")), "Home")
        // Marks the Wi-Fi-off notice as shown, so no notice activity is started and the activities
        // checked below come from these intents.
        AppPreferences.getInstance().saveWifiFirstNoticeShown(true)
        Net.start(ConnectActivity.createConnectToOpenIntent(app, Shortcut("Cafe")))
        // The open network must be added with key management NONE and then enabled by its new id.
        val cafe = Net.wm.configuredNetworks.single { it.SSID == "\"Cafe\"" }
        assertTrue(cafe.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
        assertEquals(cafe.networkId, Net.wifi.lastEnabledNetwork.first)
        assertTrue(Net.toasted(Net.msg(R.string.connecting, "Cafe")))
        // From here on addNetwork fails, so Cafe2 cannot be added and the Wi-Fi picker opens
        // instead.
        Net.wifi.setAddNetworkFailure()
        val failed = Net.start(ConnectActivity.createConnectToOpenIntent(app, Shortcut("Cafe2")))
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(failed).nextStartedActivity.action)
        val details = shadowOf(Net.start(ConnectActivity.createShowDetailsIntent(app, "Home"))).nextStartedActivity
        assertEquals(WifiDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("Home", details.getStringExtra(WifiDetailsActivity.SSID_EXTRA))
        val settings = shadowOf(Net.start(ConnectActivity.createWifiSettingsIntent(app))).nextStartedActivity
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, settings.action)
    }
}
