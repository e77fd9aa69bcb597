/*
 * Checks under Robolectric that CrashManager.init, given Params with an icon, a title, a mail
 * address and a mail subject, leaves ACRA initialised.
 */
package net.melretro.crashlib

import org.acra.ACRA
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashManagerTest {

    // The configuration built from Params passes ACRA's checks, so ACRA is installed.
    @Test
    fun initInstallsAcraWithDialogAndMail() {
        val params = CrashManager.Params(android.R.drawable.ic_dialog_alert, android.R.string.dialog_alert_title, "crash@example.org")
        // The subject is set as a property after construction rather than passed to the Params
        // constructor.
        params.mailSubject = "Crash"
        CrashManager.init(RuntimeEnvironment.getApplication(), params)
        assertTrue(ACRA.isInitialised())
    }
}
