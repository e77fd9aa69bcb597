/*
 * Checks MainActivityDialog, the screen MainActivity hands a MAIN intent on to, across the states
 * of location permission, first run, location setting and monitor service. Each test sets its
 * state through Robolectric shadows or UpgradeReceiver.record1stRun, opens the dialog through
 * launch and reads its status texts and visibilities. It then clicks buttons or rows and checks
 * what was started, whether the dialog finishes, and whether AppPreferences records the notice as
 * shown.
 */
package net.melretro.wifishortcuts

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.nabinbhandari.android.permissions.PermissionsActivity
import net.melretro.wifishortcuts.receivers.UpgradeReceiver
import net.melretro.wifishortcuts.services.MonitorService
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
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The launcher's start: MAIN to MainActivity, which hands on to the dialog. */
    private fun launch(): MainActivityDialog {
        // Builds MainActivity with a plain MAIN intent, then builds the dialog from the intent
        // MainActivity started.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        return Robolectric.buildActivity(MainActivityDialog::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Reads a TextView's text from the dialog by id.
     */
    private fun MainActivityDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    // Without permissions the help opens by itself and "go to permissions" asks through permlib.
    @Test
    fun withoutPermissionTheHelpOpensAndTheButtonAsks() {
        val dialog = launch()
        // With no permission the status row reads denied, the help section is open and the neutral
        // button is hidden.
        assertEquals(app.getString(R.string.infoLocationPermissionDenied), dialog.text(R.id.infoLocationGrantedTextView))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.messageLocationPermission_Q).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.neutralButton).visibility)
        val button = dialog.findViewById<Button>(R.id.positiveButton)
        assertEquals(app.getString(R.string.permGotoPermissions), button.text.toString())

        // With permission missing, the positive button records the notice as shown, starts
        // permlib's PermissionsActivity and closes the dialog.
        button.performClick()
        assertTrue(AppPreferences.getInstance().hasNoticeBeenShown())
        assertEquals(PermissionsActivity::class.java.name, shadowOf(dialog).nextStartedActivity.component!!.className)
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun withPermissionsAfterTheFirstRunTheHelpStaysFoldedAndSettingsShow() {
        // Only coarse and background location are granted, which the dialog must report as
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // A new version's first run opens the help too.
        assertEquals(View.VISIBLE, launch().findViewById<View>(R.id.messageLocationPermission_Q).visibility)
        // Records this version's first run, so the next launch must keep the help folded.
        UpgradeReceiver.record1stRun(app, true)
        // The running-services list holds MonitorService, so the status row must read that the
        // service is running.
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, MonitorService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        val dialog = launch()
        assertEquals(app.getString(R.string.infoLocationPermissionGranted), dialog.text(R.id.infoLocationGrantedTextView))
        assertEquals(app.getString(R.string.statusServiceRunning), dialog.text(R.id.serviceRunningTextView))
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.messageLocationPermission_Q).visibility)
        assertTrue(dialog.text(R.id.helpCopyright).contains("23.28"))

        // The demo row must start the intent from createVideoIntent, matched by its data.
        dialog.findViewById<View>(R.id.messageDemo).performClick()
        assertEquals(MainActivity.createVideoIntent().data, shadowOf(dialog).nextStartedActivity.data)
        // The neutral button, hidden in the denied case, now opens a popup menu.
        dialog.findViewById<Button>(R.id.neutralButton).performClick()
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu())
        val ok = dialog.findViewById<Button>(R.id.positiveButton)
        assertEquals(app.getString(android.R.string.ok), ok.text.toString())
        // With permissions held, OK only records the notice as shown and starts nothing.
        ok.performClick()
        assertTrue(AppPreferences.getInstance().hasNoticeBeenShown())
        assertEquals(null, shadowOf(dialog).nextStartedActivity)
    }

    // A tap on a row that is not okay asks for the permission, opens location settings or starts the monitor.
    @Test
    fun statusRowTapsFixWhatIsMissing() {
        // Location is turned off so the location row shows disabled and can be tapped.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        val dialog = launch()
        assertEquals(app.getString(R.string.infoLocationDisabled), dialog.text(R.id.infoLocationEnabledTextView))
        while (shadowOf(app).nextStartedService != null);

        // Each row that is not okay starts its own remedy: location settings, the permission
        // request, then MonitorService.
        dialog.findViewById<View>(R.id.infoLocationEnabledTextView).performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dialog).nextStartedActivity.action)
        dialog.findViewById<View>(R.id.infoLocationGrantedTextView).performClick()
        assertEquals(PermissionsActivity::class.java.name, shadowOf(dialog).nextStartedActivity.component!!.className)
        dialog.findViewById<View>(R.id.serviceRunningTextView).performClick()
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The last row tap closes the dialog, yet none of the row taps records the notice as
        // shown.
        assertTrue(dialog.isFinishing)
        assertFalse(AppPreferences.getInstance().hasNoticeBeenShown())
    }
}
