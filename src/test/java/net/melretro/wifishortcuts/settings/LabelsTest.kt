/*
 * Drives the label screens: AliasListActivity shows the saved labels and AliasEditActivity adds,
 * edits or removes one, with AppPreferences read to check the outcome. Before each test two
 * configured networks, Home and Work, are added and the scan results emptied. Each test opens the
 * list, then uses edit() to start the editor from it, act on the editor, and pass the editor's
 * result code and intent back to the list with receiveResult.
 */
package net.melretro.wifishortcuts.settings

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Alias
import net.melretro.wifishortcuts.services.WidgetIntentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LabelsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.instance
    private lateinit var list: AliasListActivity

    @Before
    fun networks() {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // WifiConfiguration takes a plain SSID in double quotes; the tests then look for the bare
        // names Home and Work.
        listOf("Home", "Work").forEach { wifi.addNetwork(WifiConfiguration().apply { SSID = "\"$it\"" }) }
        shadowOf(wifi).setScanResults(emptyList())
    }

    private fun open() {
        // Replaces list, so later lookups through listView go to the newest screen.
        list = Robolectric.buildActivity(AliasListActivity::class.java, AliasListActivity.createIntent(app, null)).setup().get()
    }

    /**
     * A getter, not a stored view, so it follows list after open() replaces it.
     */
    private val listView get() = list.findViewById<ListView>(R.id.settingsAliasListView)

    // Opens the editor from the add button (position null) or a row, lets it act, and hands its result back.
    private fun edit(position: Int?, act: AliasEditActivity.() -> Unit) {
        // A null position stands for the add button; any other value clicks that row of the list.
        if (position == null) list.findViewById<View>(R.id.settingsAddAliasFAB).performClick()
        else listView.performItemClick(null, position, listView.getItemIdAtPosition(position))
        // The list starts the editor for a result; this intent is also the one passed back to
        // receiveResult.
        val started = shadowOf(list).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(AliasEditActivity::class.java, started.intent).setup().get()
        // Runs what the editor posted while starting, so its views are filled before act.
        ShadowLooper.idleMainLooper()
        editor.act()
        // Hands the editor's result code and intent to the list, as its onActivityResult would
        // receive them.
        shadowOf(list).receiveResult(started.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
    }

    /**
     * Types the label, then confirms it with the positive button.
     */
    private fun AliasEditActivity.label(text: String) {
        findViewById<EditText>(R.id.aliasLabelEditText).setText(text)
        findViewById<Button>(R.id.positiveButton).performClick()
    }

    // Add a label for a network without one, edit it, remove it; closing asks the widgets to refresh.
    @Test
    fun labelsAreAddedEditedAndRemoved() {
        open()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.settingsAliasListEmptyTextView).visibility)
        edit(null) {
            val ssids = findViewById<Spinner>(R.id.ssidSpinner)
            // Picks Work by its SSID, not by position, so the order in which the spinner lists
            // networks does not matter.
            ssids.setSelection((0 until ssids.count).first { (ssids.getItemAtPosition(it) as Alias).ssid == "Work" }, false)
            // Lets the spinner's posted selection work run before the label is confirmed.
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
            label("Office")
        }
        assertEquals("Office", prefs.loadAliasLabel("Work"))
        assertEquals(1, listView.count)

        edit(0) {
            // An existing row opens with the network fixed, so only its label can change.
            assertFalse(findViewById<Spinner>(R.id.ssidSpinner).isEnabled)
            label("Desk")
        }
        assertEquals("Desk", prefs.loadAliasLabel("Work"))

        // The neutral button removes the label.
        edit(0) { findViewById<Button>(R.id.neutralButton).performClick() }
        assertNull(prefs.loadAliasLabel("Work"))
        assertEquals(View.GONE, listView.visibility)

        list.findViewById<Button>(R.id.positiveButton).performClick()
        // Drains the started services until null; the last one started must be the widget refresh.
        val refresh = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(WidgetIntentService::class.java.name, refresh.component!!.className)
    }

    // Add offers only the networks without a label of their own, and goes once every network has one.
    @Test
    fun labelledNetworksAreNotOfferedForAdding() {
        // Home already has a label before the list opens, so only Work is left to offer.
        prefs.saveAlias("Home", "House", false)
        open()
        edit(null) {
            val ssids = findViewById<Spinner>(R.id.ssidSpinner)
            assertEquals(listOf("Work"), (0 until ssids.count).map { (ssids.getItemAtPosition(it) as Alias).ssid })
            label("Office")
        }
        // Opened again so the add button reflects both networks now having labels.
        open()
        assertEquals(View.GONE, list.findViewById<View>(R.id.settingsAddAliasFAB).visibility)
    }

    // A label set back to the network's own name is no label: it is removed, and the user told so.
    @Test
    fun labelResetToTheNetworkNameIsRemoved() {
        prefs.saveAlias("Home", "House", false)
        open()
        edit(0) {
            // The reset view puts the network's own name back, and confirming that removes the
            // label.
            findViewById<View>(R.id.aliasResetView).performClick()
            findViewById<Button>(R.id.positiveButton).performClick()
            assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        }
        assertNull(prefs.loadAliasLabel("Home"))
        assertEquals(app.getString(R.string.settingsAliasRemoved), ShadowToast.getTextOfLatestToast())
    }
}
