/*
 * Robolectric test of the shortcut configuration screen. configure() opens ShortcutConfigActivity
 * through ACTION_CREATE_SHORTCUT, checks which networks the spinner offers, and fills in a network
 * and a label. The test then presses OK and inspects the pinned shortcut. Finally it reuses that
 * shortcut's label on a second screen to check the duplicate guard.
 */
package net.melretro.wifishortcuts.config

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import net.melretro.wifishortcuts.ConnectActivity
import net.melretro.wifishortcuts.Net
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.AccessPoint
import net.melretro.wifishortcuts.entities.Shortcut
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortcutConfigTest {

    private fun configure(ssid: String, label: String): Activity {
        // ACTION_CREATE_SHORTCUT makes the activity start the way a launcher opens it for a new
        // shortcut, and setup() runs it through create, start and resume before any view is read.
        val a = Robolectric.buildActivity(ShortcutConfigActivity::class.java,
            Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(Net.app, ShortcutConfigActivity::class.java)).setup().get()
        val spinner = a.findViewById<Spinner>(R.id.ssidSpinner)
        // only saved networks are offered, and no "<unknown ssid>" while nothing is connected
        assertEquals(listOf("Home", "Office"), (0 until spinner.count).map { (spinner.getItemAtPosition(it) as AccessPoint).ssid }.sorted())
        // Picks the position by network name rather than by index, because the assertion above
        // sorts the names and so does not fix the adapter's order.
        spinner.setSelection((0 until spinner.count).first { (spinner.getItemAtPosition(it) as AccessPoint).ssid == ssid })
        Net.idle()
        a.findViewById<EditText>(R.id.aliasLabelEditText).setText(label)
        Net.idle()
        return a
    }

    // OK pins a shortcut that starts ConnectActivity for the chosen network and label; the label then can't be reused.
    @Test
    fun shortcutIsPinnedAndItsLabelBlocksAnother() {
        Net.setUp(listOf(Net.scan("Home"), Net.scan("Office")), "Home", "Office")
        val a = configure("Office", "Work")
        // The icon picker offers the user's own pictures.
        a.findViewById<Button>(R.id.neutralButton).performClick()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(a).nextStartedActivityForResult.intent.data)
        a.findViewById<Button>(R.id.positiveButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
        // single() fails unless exactly one shortcut is pinned, so a second pin made by this OK
        // would also fail the test.
        val pinned = Net.app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("Work" to "Work", pinned.id to pinned.shortLabel.toString())
        assertEquals(ConnectActivity::class.java.name, pinned.intent!!.component!!.className)
        // The network and label reach ConnectActivity as one string extra that Shortcut.parse
        // reads back; here it must give Office and Work.
        val shortcut = Shortcut.parse(pinned.intent!!.getStringExtra("EXTRA_SHORTCUT")!!)
        assertEquals("Office" to "Work", shortcut.ssid to shortcut.label)
        // The same label is used on another network, so OK must be disabled and the shortcutExists
        // toast shown, since the pinned shortcut's id is that label.
        val again = configure("Home", "Work")
        assertFalse(again.findViewById<Button>(R.id.positiveButton).isEnabled)
        assertTrue(Net.toasted(Net.app.getString(R.string.shortcutExists)))
        // Changing only the label re-enables the button, which shows the check is on the label and
        // not on the network.
        again.findViewById<EditText>(R.id.aliasLabelEditText).setText("Home")
        assertTrue(again.findViewById<Button>(R.id.positiveButton).isEnabled)
    }
}
