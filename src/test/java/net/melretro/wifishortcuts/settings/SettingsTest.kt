/*
 * Drives the main menu reached from MainActivityDialog's Settings button: export and import
 * through ImportExportService, the log writer, the update checkers, the entries that open screens,
 * and which entries are shown. Export and import only enqueue work; WorkKeepingJobScheduler keeps
 * each work item and runQueuedWork hands the items to the service, so a test chooses the entry,
 * calls runQueuedWork, then checks the toast. The update check is instead pointed at a local
 * HttpServer through BulletinChecker.URL_PROPERTY, and the log entry writes its file straight
 * away.
 */
package net.melretro.wifishortcuts.settings

import android.Manifest
import android.app.job.IJobCallback
import android.app.job.IJobService
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobWorkItem
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.Button
import android.widget.PopupMenu
import com.evernote.android.job.JobManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import net.melretro.core.StorageUtils
import net.melretro.core.TimeOfDay
import net.melretro.wifishortcuts.MainActivity
import net.melretro.wifishortcuts.MainActivityDialog
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.jobs.AlarmIntentTask
import net.melretro.wifishortcuts.jobs.TaskListActivity
import net.melretro.wifishortcuts.jobs.TaskManager
import net.melretro.wifishortcuts.notices.BulletinChecker
import net.melretro.wifishortcuts.services.ImportExportService
import net.melretro.wifishortcuts.services.WidgetIntentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Keeps the work that a JobIntentService enqueues, as the system's job scheduler does. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class WorkKeepingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    /**
     * super.enqueue keeps the shadow's own bookkeeping; the work item is also kept so that it can
     * be dequeued later.
     */
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int = super.enqueue(job, work).also { queue.add(work) }

    /**
     * Shared by all instances; each dequeueWork call takes the oldest item, and null is returned
     * once it is empty.
     */
    companion object { val queue = ArrayDeque<JobWorkItem>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkKeepingJobScheduler::class])
class SettingsTest {
    /**
     * Read once when the test instance is made, as is prefs below.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences.getInstance()
    /**
     * A getter, so the path is built fresh from the export folder and filename resources; the log
     * test looks in its parent folder.
     */
    private val exportFile get() = StorageUtils.getExternalStorageFile(app.getString(R.string.exportFolderName), app.getString(R.string.exportFilename))

    /** Runs the queued ImportExportService work as the job scheduler does: bind, start the job, hand out the work. */
    private fun runQueuedWork() {
        // Creates the service; its binder comes from onBind below.
        val service = Robolectric.setupService(ImportExportService::class.java)
        val callback = object : IJobCallback.Stub() {
            // Hands out the queued work items one at a time, oldest first.
            override fun dequeueWork(jobId: Int) = WorkKeepingJobScheduler.queue.removeFirstOrNull()
            // Acknowledges each finished item.
            override fun completeWork(jobId: Int, workId: Int) = true
            // The remaining callbacks do nothing, as these tests look only at the work's effects.
            override fun jobFinished(jobId: Int, reschedule: Boolean) {}
            override fun acknowledgeStartMessage(jobId: Int, ongoing: Boolean) {}
            override fun acknowledgeStopMessage(jobId: Int, reschedule: Boolean) {}
            override fun acknowledgeGetTransferredDownloadBytesMessage(jobId: Int, workId: Int, bytes: Long) {}
            override fun acknowledgeGetTransferredUploadBytesMessage(jobId: Int, workId: Int, bytes: Long) {}
            override fun updateEstimatedNetworkBytes(jobId: Int, item: JobWorkItem?, down: Long, up: Long) {}
            override fun updateTransferredNetworkBytes(jobId: Int, item: JobWorkItem?, down: Long, up: Long) {}
            override fun setNotification(jobId: Int, id: Int, n: android.app.Notification?, policy: Int) {}
        }
        // Makes any AsyncTask run at once on this thread, so the work is finished when startJob
        // returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // JobParameters carries the callback through which the service dequeues and completes the
        // work.
        IJobService.Stub.asInterface(service.onBind(Intent())).startJob(
            JobParameters(callback, null, 1020, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))
        // Runs what the work posted to the main thread, such as its toast.
        ShadowLooper.idleMainLooper()
    }

    /** The launcher's dialog, its Settings button, and the popup that it opens. */
    private fun openMenu(): PopupMenu {
        // Grants location, background location and storage permissions before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // MainActivity starts MainActivityDialog; the dialog is built from the intent MainActivity
        // started.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val dialog = Robolectric.buildActivity(MainActivityDialog::class.java, shadowOf(main).nextStartedActivity).setup().get()
        dialog.findViewById<Button>(R.id.neutralButton).performClick()
        // The popup opened by the Settings click is taken from the shadow, as the latest one
        // shown.
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    /**
     * Runs the menu item as if it were tapped; 0 passes no flags.
     */
    private fun PopupMenu.choose(id: Int) = menu.performIdentifierAction(id, 0)

    // Export writes colours, labels, widgets with shortcuts and tasks; import merges them back.
    @Test
    fun exportThenImportRestoresSettings() {
        // One value of each kind goes into the export: a colour, a label, a widget with a
        // shortcut, and an alarm task.
        prefs.saveCustomColors(listOf(0x112233))
        prefs.saveAlias("HomeNet", "Home", false)
        prefs.saveWidget(7, Widget().apply { type = "AP"; backgroundAlpha = 99 })
        prefs.saveShortcut(7, Shortcut("HomeNet"))
        val tasks = TaskManager.getInstance()
        tasks.saveTask(AlarmIntentTask("Wake", TaskManager.TYPE_ENABLE_WIFI, TimeOfDay(7, 30)))
        openMenu().choose(R.id.mainMenuExport)
        runQueuedWork()
        // The export toast names the file it wrote.
        assertEquals(app.getString(R.string.savedTo, exportFile.absolutePath), ShadowToast.getTextOfLatestToast())

        // Every exported setting is changed or, for the task, cancelled, so each assertion after
        // the import shows it being restored.
        prefs.saveCustomColors(listOf())
        prefs.saveAlias("HomeNet", "Other", false)
        prefs.saveWidget(7, Widget().apply { type = "AP"; backgroundAlpha = 10 })
        tasks.cancelTask(tasks.loadTask("Wake")!!, true)
        openMenu().choose(R.id.mainMenuImport)
        runQueuedWork()
        assertEquals(app.getString(R.string.importOkay), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(0x112233), prefs.loadCustomColors())
        assertEquals("Home", prefs.loadAliasLabel("HomeNet"))
        assertEquals(99, prefs.loadWidget(7)!!.backgroundAlpha)
        assertEquals(TimeOfDay(7, 30), (tasks.loadTask("Wake") as AlarmIntentTask).timeOfDay)
        // Exactly one job request for Wake: the imported task is scheduled again, once.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("Wake").size)
        // The import ends by asking the widgets to refresh.
        assertTrue(shadowOf(app).allStartedServices.any { it.component!!.className == WidgetIntentService::class.java.name })
    }

    @Test
    fun importOfAMissingOrBrokenFileGivesTheErrorToast() {
        // The folder must exist before the truncated JSON can be written into it.
        StorageUtils.ensureFolder(exportFile.parent!!)
        exportFile.writeText("{\"colors\": [")
        val menu = openMenu()
        menu.choose(R.id.mainMenuImport)
        runQueuedWork()
        assertEquals(app.getString(R.string.importError), ShadowToast.getTextOfLatestToast())

        // The same popup is used again, now with no file at all.
        exportFile.delete()
        menu.choose(R.id.mainMenuImport)
        runQueuedWork()
        // Two toasts in total means each failed import showed exactly one.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.importError), ShadowToast.getTextOfLatestToast())
    }

    // Each menu entry that opens a screen starts its intent.
    @Test
    fun menuEntriesOpenTheirScreens() {
        // A resolving activity for mailto lets the contact entry find a mail app to start.
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        shadowOf(app.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" } })
        val menu = openMenu()
        // Chooses each entry in turn and takes the activity it started.
        val opened = listOf(R.id.mainMenuHelp, R.id.mainMenuLabels, R.id.mainMenuTasks, R.id.mainMenuWidgets, R.id.mainMenuWhatsNew, R.id.mainMenuContact).map {
            menu.choose(it); shadowOf(app).nextStartedActivity
        }
        // The contact intent names no component, hence the null last.
        assertEquals(listOf(HelpListActivity::class.java.name, AliasListActivity::class.java.name, TaskListActivity::class.java.name,
            WidgetListActivity::class.java.name, MainActivity::class.java.name, null), opened.map { it.component?.className })
        // What's New reopens MainActivity with its own action.
        assertEquals(MainActivity.ACTION_WHATS_NEW, opened[4].action)
        assertEquals(Intent.ACTION_SENDTO, opened[5].action)
        assertEquals(listOf(app.getString(R.string.appEmail)), opened[5].getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    // The log holds device info and prefs; with no logcat here the writer reports a failure.
    @Test
    fun logEntryWritesDeviceInfoAndPrefs() {
        // This label must appear in the preferences part of the log as a line ending in =Home.
        prefs.saveAlias("HomeNet", "Home", false)
        openMenu().choose(R.id.mainMenuLog)
        // The log file is named from a date and a time of eight and six digits, and exactly one
        // must exist.
        val log = exportFile.parentFile!!.listFiles { f -> f.name.matches(Regex("wifishortcuts-\\d{8}-\\d{6}\\.txt")) }!!.single().readText()
        // The version is followed directly by a newline, so the header carries no " (debug)" mark.
        assertTrue(log.startsWith("App version: 23.28\nDevice: "))
        assertTrue(log.contains("Shared preferences:\n") && log.contains("=Home\n"))
        // The header is written before the logcat part, so the file exists even though the toast
        // reports a failure.
        assertEquals(app.getString(R.string.exportError), ShadowToast.getTextOfLatestToast())
    }

    // Updates runs both checkers against a page with no posts and shows both answers.
    @Test
    fun updatesEntryShowsBothCheckersAnswers() {
        // Bound to localhost on a free port chosen by the system.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // With HttpServer a length of 0 sends the body chunked, so its size need not be known up
        // front.
        server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write("<html><body></body></html>".toByteArray()) } }
        server.start()
        System.setProperty(BulletinChecker.URL_PROPERTY, "http://localhost:${server.address.port}/")
        try {
            // The menu entry starts both checkers; each answers with its own toast.
            openMenu().choose(R.id.mainMenuUpdates)
            val deadline = System.currentTimeMillis() + 10000
            // Polls for two toasts for up to ten seconds, idling the main looper each round so
            // that posted toasts get shown.
            while (ShadowToast.shownToastCount() < 2 && System.currentTimeMillis() < deadline) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
            assertTrue(ShadowToast.showedToast(app.getString(R.string.noticeReleaseNone)))
            assertTrue(ShadowToast.showedToast(app.getString(R.string.noticeBulletinNone)))
        } finally {
            // In finally, so the property is cleared and the server stopped even when an assertion
            // fails.
            System.clearProperty(BulletinChecker.URL_PROPERTY)
            server.stop(0)
        }
    }

    // Import needs an export file, updates a network.
    @Test
    fun importAndUpdatesShowOnlyWhenUsable() {
        // A null active network makes the device appear to have no network.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val menu = openMenu().menu
        // No export file was written in this test, so import is hidden.
        assertFalse(menu.findItem(R.id.mainMenuImport).isVisible)
        assertFalse(menu.findItem(R.id.mainMenuUpdates).isVisible)
        // Export needs neither a file nor a network and stays shown.
        assertTrue(menu.findItem(R.id.mainMenuExport).isVisible)
    }
}
