package net.melretro.wifishortcuts

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.evernote.android.job.JobManager
import java.io.File
import net.melretro.wifishortcuts.services.MonitorService
import org.acra.ACRA
import org.acra.config.ConfigUtils
import org.acra.config.CoreConfiguration
import org.acra.config.DialogConfiguration
import org.acra.config.MailSenderConfiguration
import org.acra.dialog.CrashReportDialog
import org.acra.interaction.DialogInteraction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Robolectric creates MainApplication from the manifest before each test, so its onCreate has run.
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app get() = RuntimeEnvironment.getApplication() as MainApplication

    // The launcher's intent (MAIN/LAUNCHER, resolved from the manifest) opens MainActivityDialog.
    @Test
    fun launcherIntentOpensMainActivityDialog() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER))
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(MainActivityDialog::class.java.name, next.component!!.className)
        val dialog = Robolectric.buildActivity(MainActivityDialog::class.java, next).setup().get()
        assertNotNull(dialog.findViewById(R.id.messageDemo))
        assertNotNull(dialog.findViewById(R.id.messagePermissions))
    }

    // Channels, the monitor service and the two notice checks scheduled once.
    @Test
    fun applicationStartSetsUpChannelsServiceAndCheckers() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(setOf(app.getString(R.string.appChannelId), app.getString(R.string.noticesChannelId),
            app.getString(R.string.wifiStatusServiceChannelId)), nm.notificationChannels.map { it.id }.toSet())
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        for (tag in listOf("Check bulletins", "Check releases"))
            assertEquals(tag, 1, JobManager.instance().getAllJobRequestsForTag(tag).size)
    }

    // The start installs ACRA with the app's settings. A crash handed to its reporter (as its
    // uncaught-exception handler does, less ending the process) saves a report and opens the dialog,
    // whose configuration mails the report as a file under the app's name.
    @Test
    fun crashGivesReportAsTheAppConfiguresIt() {
        assertTrue(ACRA.isInitialised())
        ACRA.getErrorReporter().handleException(RuntimeException("crash"))
        val dialog = shadowOf(app).nextStartedActivity
        assertEquals(CrashReportDialog::class.java.name, dialog.component!!.className)
        assertTrue((dialog.getSerializableExtra(DialogInteraction.EXTRA_REPORT_FILE) as File).isFile)
        val config = dialog.getSerializableExtra(DialogInteraction.EXTRA_REPORT_CONFIG) as CoreConfiguration
        val mail = ConfigUtils.getPluginConfiguration(config, MailSenderConfiguration::class.java)
        assertEquals(app.getString(R.string.appEmail), mail.mailTo())
        assertTrue(mail.reportAsFile())
        assertEquals("crash-report-23.28.txt", mail.reportFileName())
        assertEquals(R.style.AppCompatDialogActivity, ConfigUtils.getPluginConfiguration(config, DialogConfiguration::class.java).resTheme())
    }
}
