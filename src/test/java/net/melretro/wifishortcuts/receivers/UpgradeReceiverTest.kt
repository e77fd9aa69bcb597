/*
 * Checks that a MY_PACKAGE_REPLACED broadcast reaches UpgradeReceiver through the manifest and
 * leaves the stored state of an upgraded, not yet run version.
 */
package net.melretro.wifishortcuts.receivers

import android.content.Intent
import android.os.Looper
import java.util.Date
import net.melretro.core.PrefsHelper
import net.melretro.core.parseAsTimeStamp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpgradeReceiverTest {

    // MY_PACKAGE_REPLACED, delivered to the manifest's receiver, records the upgrade with its
    // time and marks the new version as not yet run.
    @Test
    fun packageReplacedRecordsUpgrade() {
        val app = RuntimeEnvironment.getApplication()
        // Marks the version as already run first, so that the broadcast flipping it back to true
        // is what the later assertion sees.
        UpgradeReceiver.record1stRun(app, true)
        assertFalse(UpgradeReceiver.isVersion1stRun(app))
        // Truncated to whole seconds and one more second taken off, e.g. 12,345,678 ms gives
        // 12,344,000, so a stored time without milliseconds still counts as not before it.
        val before = Date(System.currentTimeMillis() / 1000 * 1000 - 1000)
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        // The broadcast is only queued; idling the main looper runs the receiver before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(UpgradeReceiver.isVersion1stRun(app))
        val upgraded = PrefsHelper(app).loadStringPref(UpgradeReceiver.VERSION_UPGRADED_PREF, null)!!
        // The stored text is the version, then " on ", then the time that the next line parses
        // back.
        assertTrue(upgraded, upgraded.startsWith("23.28 on "))
        assertFalse(upgraded.substringAfter(" on ").parseAsTimeStamp()!!.before(before))
    }
}
