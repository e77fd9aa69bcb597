/*
 * Shows every stored task in a dialog-styled list sorted by next run time, and sends new and
 * edited tasks through TaskEditActivity as JSON strings. On return it cancels the prior
 * scheduling, saves the edited task, schedules it if TaskManager allows, and rebuilds the list.
 * Saving a shortcut task sets updateWidgets, which is kept in the saved instance state and makes
 * finish ask WidgetIntentService to refresh widgets.
 */
package net.melretro.wifishortcuts.jobs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import java.util.Collections
import net.melretro.core.logging.Logger
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Alias
import net.melretro.wifishortcuts.services.WidgetIntentService
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.DialogActivityFacade

class TaskListActivity : Activity() {

    private lateinit var taskListView: ListView
    private lateinit var taskListEmptyTextView: TextView
    private lateinit var taskAdapter: TaskAdapter

    /**
     * Set once a shortcut task is saved. Restored in onCreate, so a recreated activity still
     * refreshes widgets when it finishes.
     */
    private var updateWidgets: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            updateWidgets = savedInstanceState.getBoolean(UPDATE_WIDGETS_KEY)
        }
        LOG.i { "onCreate" }
        createContent()
        bindViews()
    }

    private fun createContent() {
        DialogActivityFacade(this)
            .setTitle(R.string.settingsTasksTitle)
            .setContent(R.layout.layout_task_list)
            .withContent(::wireControls)
            .withContent {
                val headerView =
                    LayoutInflater.from(this).inflate(R.layout.list_item_task_header, null)
                // The header is added as not selectable, so clicking it does not open the editor.
                taskListView.addHeaderView(headerView, null, false)
                taskListView.setHeaderDividersEnabled(true)
            }
            .setPositiveButton(R.string.doneButton) { finish() }
            .setNeutralButton(R.string.taskNewTask) { onNewTask() }
    }

    override fun finish() {
        // Every call to finish, including the Done button, triggers the refresh when a shortcut
        // task was saved.
        if (updateWidgets) {
            updateWidgets()
        }
        super.finish()
    }

    private fun wireControls(parent: View) {
        taskListView = parent.findViewById(R.id.scheduleTaskListView)
        taskListEmptyTextView = parent.findViewById(R.id.scheduleListEmptyTextView)
        taskListView
            .setOnItemClickListener { adapterView: AdapterView<*>?, view: View?, index: Int, id: Long ->
                val item: Task? = taskAdapter.getItem(taskAdapter.getPosition(id))
                item?.let(::onEditTask)
            }
    }

    private fun bindViews() {
        val tm = TaskManager.getInstance()
        val list = tm.allTasks().toMutableList()
        // Tasks with no next run time sort first, then the rest in ascending nextRunMillis. For
        // example, times of 5000, null and 1000 end up ordered null, 1000, 5000.
        Collections.sort(list) { t1, t2 ->
            val tm1 = t1.nextRunMillis
            val tm2 = t2.nextRunMillis
            if (tm1 == null) {
                when {
                    tm2 == null -> 0
                    else -> -1
                }
            } else when {
                tm2 == null -> 1
                tm1 < tm2 -> -1
                tm1 == tm2 -> 0
                else -> 1
            }
        }
        // An empty list swaps the ListView for the empty-state text. Otherwise a new adapter over
        // the sorted copy replaces the old one, so each rebuild reflects TaskManager's current
        // tasks.
        if (list.isEmpty()) {
            taskListView.setVisibility(View.GONE)
            taskListEmptyTextView.setVisibility(View.VISIBLE)
        } else {
            taskListView.setVisibility(View.VISIBLE)
            taskListEmptyTextView.setVisibility(View.GONE)
            taskAdapter = TaskAdapter(this, list)
            taskListView.setAdapter(taskAdapter)
        }
    }

    private fun onEditTask(task: Task) {
        LOG.i { "onEditTask: " + TaskManager.toDebugString(task) }
        val intent = Intent(this, TaskEditActivity::class.java)
        // The editor gets the task as JSON. onActivityResult later reads EXTRA_ORIG_TASK from the
        // result to cancel this original version.
        intent.putExtra(TaskEditActivity.EXTRA_ORIG_TASK, TaskManager.getInstance().toJsonString(task))
        startActivityForResult(intent, REQUEST_EDIT_TASK)
    }

    private fun onNewTask() {
        val intent = Intent(this, TaskEditActivity::class.java)
        startActivityForResult(intent, REQUEST_NEW_TASK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results from the two editor requests are handled here. A cancelled result changes
        // nothing.
        if (requestCode != REQUEST_NEW_TASK && requestCode != REQUEST_EDIT_TASK) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }
        val tm = TaskManager.getInstance()
        // The task was removed in the editor
        if (resultCode == TaskEditActivity.RESULT_REMOVE) {
            // Removal parses the original task from the result, cancels it with the true flag and
            // rebuilds the list. Nothing is saved.
            val origJson = data!!.getStringExtra(TaskEditActivity.EXTRA_ORIG_TASK)
            val origTask = tm.parseTask(origJson)
            LOG.i { "onActivityResult: remove ${TaskManager.toDebugString(origTask)}" }
            tm.cancelTask(origTask, true)
            bindViews()
            return
        }
        val editedJson = data!!.getStringExtra(TaskEditActivity.EXTRA_EDITED_TASK)
        val editedTask = tm.parseTask(editedJson)
        // Before saving, the earlier entry is cancelled: the new task itself when creating, the
        // original task when editing.
        if (requestCode == REQUEST_NEW_TASK) {
            tm.cancelTask(editedTask, true)
        } else {
            val origJson = data.getStringExtra(TaskEditActivity.EXTRA_ORIG_TASK)
            val origTask = tm.parseTask(origJson)
            tm.cancelTask(origTask, true)
        }
        // The task is always saved, but a job is scheduled only when shouldScheduleJob returns
        // true for it.
        tm.saveTask(editedTask)
        if (tm.shouldScheduleJob(editedTask)) {
            tm.scheduleTask(editedTask)
        }
        LOG.i { "onActivityResult: save ${TaskManager.toDebugString(editedTask)}" }
        if (editedTask is ShortcutTask) {
            val ap = AppPreferences.getInstance()
            // The shortcut is also stored as an Alias, and the widget flag is set so finish
            // refreshes widgets.
            ap.saveAlias(editedTask.shortcut as Alias, false)
            updateWidgets = true
        }
        bindViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(UPDATE_WIDGETS_KEY, updateWidgets)
    }

    private fun updateWidgets() {
        if (!updateWidgets) {
            return
        }
        WidgetIntentService.notifyStateRequest(this, this)
    }

    companion object {
        private const val REQUEST_NEW_TASK = 1

        private const val REQUEST_EDIT_TASK = 2

        private val LOG: Logger = LoggerManager.logFor(TaskListActivity::class.java)

        private const val UPDATE_WIDGETS_KEY = "UPDATE_WIDGETS_KEY"

        /**
         * Returns an explicit Intent that opens this screen.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, TaskListActivity::class.java)
        }
    }
}
