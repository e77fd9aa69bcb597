/*
 * Robolectric tests of scheduled tasks. TaskListActivity lists the tasks, TaskEditActivity
 * creates, edits and deletes them, and TaskManager saves them, schedules android-job jobs for them
 * and converts them to and from JSON. The helpers follow a task's path: openList, then openEditor
 * started from the list, pick and okay in the editor, close to hand the editor's result back to
 * the list, and runJob to execute the job and the service it starts. openEditor only peeks at the
 * started intent and close consumes it, so an editor left open keeps its intent first in the
 * queue. Alarm and interval timing is also checked directly on task objects.
 */
package net.melretro.wifishortcuts.jobs

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import net.melretro.core.TimeOfDay
import net.melretro.wifishortcuts.MainApplication
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Alias
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.legacy.Weekday
import net.melretro.wifishortcuts.notices.CheckerService
import net.melretro.wifishortcuts.notices.CheckerTask
import net.melretro.wifishortcuts.services.ShortcutService
import net.melretro.wifishortcuts.settings.AppPreferences
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TasksTest {

    /**
     * Getters rather than stored values, so each use fetches the current application, WifiManager
     * and TaskManager.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication
    private val wifi get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val tm get() = TaskManager.instance

    private fun openList() = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()

    /**
     * A null position presses the list's neutral button to make a new task; a number clicks that
     * row, and in these tests row 1 is the first task.
     */
    private fun openEditor(list: TaskListActivity, position: Int? = null): TaskEditActivity {
        if (position == null) list.findViewById<Button>(R.id.neutralButton).performClick()
        else list.findViewById<ListView>(R.id.scheduleTaskListView).run { performItemClick(null, position, getItemIdAtPosition(position)) }
        // Peeking leaves the intent queued so that close can later take it with
        // nextStartedActivityForResult. The main looper is idled so that work posted during setup
        // runs before the test touches the editor.
        return Robolectric.buildActivity(TaskEditActivity::class.java, shadowOf(list).peekNextStartedActivity()).setup().get()
            .also { ShadowLooper.idleMainLooper() }
    }

    // Picks the type as the user does (the spinner fires onItemSelected on its next layout) and names it.
    private fun TaskEditActivity.pick(type: Int, name: String) = apply {
        findViewById<Spinner>(R.id.taskTypeSpinner).setSelection(type, false)
        // Runs the posted and delayed UI tasks so that onItemSelected has fired before the name is
        // typed.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
        findViewById<EditText>(R.id.taskNameEditText).setText(name)
    }

    private fun TaskEditActivity.okay() = findViewById<Button>(R.id.positiveButton)

    // Hands the editor's result back to the list, as Android does after the editor finishes.
    private fun close(list: TaskListActivity, edit: TaskEditActivity) {
        // The editor must have finished itself. The list then gets the editor's result code and
        // intent through receiveResult, matched to the intent it started for result.
        assertTrue(edit.isFinishing)
        shadowOf(list).receiveResult(shadowOf(list).nextStartedActivityForResult.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
    }

    // Runs the task's job as android-job's platform service does, then the service it started.
    private fun runJob(tag: String): CharSequence {
        // Looks up the one job for the tag, failing if there are none or several, and builds
        // android-job's helper to run it by job id.
        val common = JobProxy.Common(app, JobCat("test"), JobManager.instance().getAllJobRequestsForTag(tag).single().jobId)
        common.executeJobRequest(common.getPendingRequest(true, true)!!, null)
        // Drains every service started so far and keeps the last one; the sequence ends when the
        // shadow returns null.
        val started = generateSequence { shadowOf(app).nextStartedService }.last()
        // ShortcutService is created and started by hand, and every looper is idled, so its work
        // is done before the test reads Wi-Fi state. Any other service is only identified by name.
        if (started.component!!.className == ShortcutService::class.java.name) {
            Robolectric.buildService(ShortcutService::class.java, started).create().startCommand(0, 1)
            ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
        }
        return started.component!!.className
    }

    /**
     * Reads the message of the latest toast from its custom view's customToastTextView.
     */
    private fun toastText() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.customToastTextView).text.toString()

    // A task made in the editor is saved, scheduled and listed among the stored ones, unscheduled
    // first, then by next run; its job turns Wi-Fi off.
    @Test
    fun createdTaskIsScheduledAndItsJobTurnsWifiOff() {
        // 9e8 ms is 900,000 s, about ten and a half days from now, which gives Later the furthest
        // next run of the three tasks.
        tm.saveTask(AlarmIntentTask("Later", TaskManager.TYPE_ENABLE_WIFI, TimeOfDay(6, 0)).apply { nextRunMillis = System.currentTimeMillis() + 9e8.toLong() })
        tm.saveTask(AlarmIntentTask("Unscheduled", TaskManager.TYPE_ENABLE_WIFI, TimeOfDay(6, 0)))
        val list = openList()
        val edit = openEditor(list).pick(TaskManager.TYPE_DISABLE_WIFI, "Night")
        edit.okay().performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        close(list, edit)

        val rows = list.findViewById<ListView>(R.id.scheduleTaskListView)
        // Position 0 is left out of the comparison. The stored tasks follow: Unscheduled, which
        // has no next run, comes first, and the rest are in order of next run.
        assertEquals(listOf("Unscheduled", "Night", "Later"), (1 until rows.count).map { (rows.getItemAtPosition(it) as Task).name })
        // Row 2 is Night, whose type text must be the taskTypeNames entry at the disable-Wi-Fi
        // type index.
        assertEquals(app.resources.getStringArray(R.array.taskTypeNames)[TaskManager.TYPE_DISABLE_WIFI], rows.adapter.getView(2, null, rows).findViewById<TextView>(R.id.taskTypeTextView).text)
        wifi.isWifiEnabled = true
        assertEquals(ShortcutService::class.java.name, runJob("Night"))
        assertFalse(wifi.isWifiEnabled)
        val task = tm.loadTask("Night")!!
        // After the run, the next run lies after the last run, which shows the task was
        // rescheduled.
        assertTrue(task.nextRunMillis!! > task.lastRunMillis!!)
    }

    // Editing a task reschedules it, its run notifies when asked; deleting cancels its job.
    @Test
    fun editedTaskNotifiesWhenRunAndDeleteCancelsIt() {
        val list = openList()
        openEditor(list).pick(TaskManager.TYPE_ENABLE_WIFI, "Morning").also { it.okay().performClick(); close(list, it) }
        // Row 1 is Morning, the only task. An existing task shows the neutral button, which is
        // used below to delete it.
        val edit = openEditor(list, 1)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.neutralButton).visibility)
        // Turns notify on, so the run below must post taskNotifySuccess filled in with the task
        // name.
        edit.findViewById<CheckBox>(R.id.taskNotifyCheckBox).performClick()
        edit.okay().performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        close(list, edit)

        wifi.isWifiEnabled = false
        runJob("Morning")
        assertTrue(wifi.isWifiEnabled)
        val nm = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(nm).allNotifications.single()
        assertEquals(app.getString(R.string.taskNotifySuccess, "Morning"), shadowOf(notification).contentText)

        // On an existing task the neutral button deletes it: its job, its stored record and its
        // row all go, leaving the empty-list text visible.
        openEditor(list, 1).also { it.findViewById<Button>(R.id.neutralButton).performClick(); close(list, it) }
        assertTrue(JobManager.instance().getAllJobRequestsForTag("Morning").isEmpty())
        assertNull(tm.loadTask("Morning"))
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.scheduleListEmptyTextView).visibility)
    }

    // A shortcut task saves its label and, when its job runs, connects to its network.
    @Test
    fun shortcutTaskConnectsToItsNetwork() {
        wifi.isWifiEnabled = true
        // WifiConfiguration holds the SSID in quotes, while the scan result holds it bare. The
        // returned network id is kept to compare with the network the job enables.
        val netId = wifi.addNetwork(WifiConfiguration().apply { SSID = "\"Home\"" })
        shadowOf(wifi).setScanResults(listOf(ScanResult().apply { SSID = "Home"; capabilities = "[WPA2-PSK]" }))
        val list = openList()
        val edit = openEditor(list).pick(TaskManager.TYPE_RUN_SHORTCUT, "Go home")
        val ssids = edit.findViewById<Spinner>(R.id.ssidSpinner)
        // Selects by the Alias ssid, then runs the UI tasks so the selection is handled before the
        // label is typed.
        ssids.setSelection((0 until ssids.count).first { (ssids.getItemAtPosition(it) as Alias).ssid == "Home" }, false)
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
        edit.findViewById<EditText>(R.id.aliasLabelEditText).setText("House")
        edit.okay().performClick()
        close(list, edit)

        // The label is stored per network in AppPreferences, keyed by the SSID Home.
        assertEquals("House", AppPreferences.instance.loadAliasLabel("Home"))
        runJob("Go home")
        // lastEnabledNetwork.first is the id of the network the shadow last enabled, and it must
        // be Home's.
        assertEquals(netId, shadowOf(wifi).lastEnabledNetwork.first)
    }

    // The editor's checks: a name, a label for a shortcut task, a weekday, and a name not taken.
    @Test
    fun editorChecksNameLabelWeekdaysAndDuplicates() {
        // A stored task named Night makes the name Night a duplicate when the editor saves below.
        tm.saveTask(AlarmIntentTask("Night", TaskManager.TYPE_DISABLE_WIFI, TimeOfDay(22, 0)))
        shadowOf(wifi).setScanResults(emptyList())
        val list = openList()
        val edit = openEditor(list)
        assertFalse(edit.okay().isEnabled) // no type yet
        edit.pick(TaskManager.TYPE_RUN_SHORTCUT, "Night")
        val label = edit.findViewById<EditText>(R.id.aliasLabelEditText)
        // For a shortcut task, an empty label keeps OK disabled.
        label.setText("")
        assertFalse(edit.okay().isEnabled)
        label.setText("Home")
        // A day toggled in one editor is not taken over by the next new task.
        val days = (0..6).map { edit.resources.getIdentifier("weekday$it", "id", edit.packageName) }
        // Clicking all seven toggles turns every day off, so OK is disabled; clicking days[0]
        // afterwards turns one day back on.
        days.forEach { edit.findViewById<View>(it).performClick() }
        assertFalse(edit.okay().isEnabled)
        edit.findViewById<View>(days[0]).performClick()
        // An empty name disables OK again, even with a type, a label and a day set.
        edit.findViewById<EditText>(R.id.taskNameEditText).setText("")
        assertFalse(edit.okay().isEnabled)
        edit.findViewById<EditText>(R.id.taskNameEditText).setText("Night")
        assertTrue(edit.okay().isEnabled)
        edit.okay().performClick()
        // Idles the looper so the toast is shown before it is read. The duplicate name must keep
        // the editor open.
        ShadowLooper.idleMainLooper()
        assertFalse(edit.isFinishing)
        assertEquals(edit.getString(R.string.taskNameIsDuplicate), toastText())

        val next = openEditor(list).pick(TaskManager.TYPE_ENABLE_WIFI, "Other")
        // days[1] was switched off in the first editor and never turned back on, so its being
        // selected here shows the new editor starts with its own days.
        assertTrue(next.findViewById<View>(days[1]).isSelected)
        // The shared all-days array must still be all true after the toggles above.
        assertArrayEquals(BooleanArray(7) { true }, WeekTask.ALL_DAYS_SELECTED)
    }

    // Next run of an alarm task: later today if today is chosen, else the next chosen day; a run
    // moves it on at least one day.
    @Test
    fun alarmTaskNextRunFollowsChosenWeekdays() {
        // A Wednesday at 10:00:00, with milliseconds cleared so the expected intervals come out
        // exact.
        val wed10 = Calendar.getInstance().apply { set(2024, Calendar.JANUARY, 10, 10, 0, 0); set(Calendar.MILLISECOND, 0) }
        // Days are a 7-entry array starting at Monday, so index 0 is Monday, 2 is Wednesday and 3
        // is Thursday.
        fun task(time: TimeOfDay, vararg days: Int) = AlarmIntentTask("t", TaskManager.TYPE_ENABLE_WIFI, time, Weekday.MONDAY,
            BooleanArray(7) { it in days })
        val h = TimeUnit.HOURS.toMillis(1)
        val d = TimeUnit.DAYS.toMillis(1)
        assertEquals(h, task(TimeOfDay(11, 0), 2).calcFirstIntervalMillis(wed10))            // today, later
        // At 9:00 with Monday and Wednesday chosen, today's 9:00 has passed, so the next run is
        // Monday at 9:00, 4 days 23 hours away. With only Thursday chosen, it is 23 hours away.
        assertEquals(5 * d - h, task(TimeOfDay(9, 0), 0, 2).calcFirstIntervalMillis(wed10))  // passed: next Monday
        assertEquals(d - h, task(TimeOfDay(9, 0), 3).calcFirstIntervalMillis(wed10))          // tomorrow
        // From a run at 10:00, calcNextIntervalMillis moves to the next chosen day: 7 days when
        // only Wednesday is chosen, 1 day when every day is.
        assertEquals(7 * d, task(TimeOfDay(10, 0), 2).calcNextIntervalMillis(wed10))          // one week on
        assertEquals(d, task(TimeOfDay(10, 0), 0, 1, 2, 3, 4, 5, 6).calcNextIntervalMillis(wed10))
    }

    // An interval task first runs after its initial interval, then is rescheduled every interval.
    @Test
    fun intervalTaskRunsAndIsRescheduledByItsInterval() {
        // The first run comes 90 s after scheduling, then one every 12 h.
        tm.scheduleTask(CheckerTask("Check", TaskManager.TYPE_CHECK_BULLETINS, Interval(TimeUnit.SECONDS, 90), Interval(TimeUnit.HOURS, 12)))
        // The first job must start 90,000 ms out.
        assertEquals(TimeUnit.SECONDS.toMillis(90), JobManager.instance().getAllJobRequestsForTag("Check").single().startMs)
        assertEquals(CheckerService::class.java.name, runJob("Check"))
        val ran = tm.loadTask("Check")!!
        // After the run, the next run is 12 h (43,200,000 ms) after the last one, and the
        // replacement job is scheduled that far out.
        assertEquals(TimeUnit.HOURS.toMillis(12), ran.nextRunMillis!! - ran.lastRunMillis!!)
        assertEquals(TimeUnit.HOURS.toMillis(12), JobManager.instance().getAllJobRequestsForTag("Check").single().startMs)
    }

    // Every task class and its Interval come back from JSON as the same class with the same values.
    @Test
    fun tasksRoundTripThroughJson() {
        // One task of each class: an alarm task on indices 0, 2, 4 and 6 counted from Sunday, a
        // shortcut task and an interval task.
        val tasks = listOf(
            AlarmIntentTask("a", TaskManager.TYPE_DISABLE_WIFI, TimeOfDay(7, 30), Weekday.SUNDAY, BooleanArray(7) { it % 2 == 0 }),
            ShortcutIntentTask("s", TaskManager.TYPE_RUN_SHORTCUT, TimeOfDay(8, 0), Shortcut("Home", "House")),
            CheckerTask("c", TaskManager.TYPE_CHECK_RELEASES, Interval(TimeUnit.MINUTES, 30), Interval(TimeUnit.HOURS, 6)))
        for (task in tasks) {
            // Converting with toJsonString and back with parseTask must give the same class and,
            // by haveSameValues, the same values.
            val back = tm.parseTask(tm.toJsonString(task))
            assertEquals(task.javaClass, back.javaClass)
            assertTrue(task.haveSameValues(back))
        }
        val checker = tm.parseTask(tm.toJsonString(tasks[2])) as CheckerTask
        // The interval must read back as 6 hours, which is 21,600,000 ms, with value text made of
        // the number and the hours unit string.
        assertEquals(TimeUnit.HOURS.toMillis(6), checker.interval.durationMillis())
        assertEquals("6 " + app.getString(R.string.timeUnitHours), checker.interval.value)
        assertEquals("House", (tm.parseTask(tm.toJsonString(tasks[1])) as ShortcutIntentTask).shortcut.label)
    }
}
