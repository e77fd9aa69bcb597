/*
 * Runs a dialog-styled activity that creates a new scheduled task or edits an existing one, then
 * hands the result back to the caller as JSON. An existing task arrives in EXTRA_ORIG_TASK and
 * becomes two objects: editedTask, which the controls change, and oldTask, the reference used for
 * change detection, the duplicate-name check and the delete button. A new task starts with only a
 * type spinner. Picking a type builds a fresh task and repeats the same showHideControls,
 * bindViews, enableOkay sequence used when the content is first built. The caller gets RESULT_OK
 * with EXTRA_EDITED_TASK, RESULT_REMOVE, or RESULT_CANCELED, and the edited task survives
 * configuration changes as JSON in the saved state.
 */
package net.melretro.wifishortcuts.jobs

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TableRow
import android.widget.TextView

import java.util.Date

import net.melretro.core.setGone
import net.melretro.core.setVisible
import net.melretro.core.DateConverter
import net.melretro.core.TimeOfDay
import net.melretro.core.logging.LoggerManager
import net.melretro.widgets.DelegateInputFilter
import net.melretro.widgets.TimeOfDayTextView
import net.melretro.widgets.setInputFilter
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.config.AccessPointPlugin
import net.melretro.wifishortcuts.entities.Alias
import net.melretro.wifishortcuts.entities.OnAliasChangedListener
import net.melretro.wifishortcuts.legacy.ToastCompat
import net.melretro.wifishortcuts.legacy.Utils
import net.melretro.wifishortcuts.legacy.Weekday
import net.melretro.wifishortcuts.utils.CustomToastFactory
import net.melretro.wifishortcuts.utils.DialogActivityFacade

class TaskEditActivity : Activity() {

	private lateinit var dialogContent: View
	/**
	 * The task the controls write into. For a new task it stays uninitialised until a type is
	 * picked, so code that can run before then goes through isEditedTaskSet or nullableTask.
	 */
	private lateinit var editedTask: Task
	/**
	 * Null means a new task (see isNew). It is set only from the launching intent, never from
	 * saved state.
	 */
	private var oldTask: Task? = null
	/**
	 * Mirrors editedTask's type once there is one. enableOkay compares it with
	 * TaskManager.TYPE_UNKNOWN, and showHideControls compares it with R.integer.taskTypeUnknown.
	 */
	private var taskType: Int = 0
	private lateinit var okayButton: Button
	private lateinit var typeSpinner: Spinner
	private lateinit var typeTextView: TextView
	private lateinit var nameTableRow: TableRow
	private lateinit var nameEditText: EditText
	private lateinit var ssidSpinnerTableRow: TableRow
	private lateinit var ssidSpinner: Spinner
	private lateinit var shortcutNameTableRow: TableRow
	private lateinit var accessPointPlugin: AccessPointPlugin
	private lateinit var aliasLabelEditText: EditText
	private lateinit var timeOfDayTableRow: TableRow
	private lateinit var timeOfDayTextView: TimeOfDayTextView
	private lateinit var intervalTableRow: TableRow
	private lateinit var intervalSpinner: Spinner
	private lateinit var weekdaysTableRow: TableRow
	private lateinit var enableTableRow: TableRow
	private lateinit var enableCheckBox: CheckBox
	private lateinit var notifyTableRow: TableRow
	private lateinit var notifyCheckBox: CheckBox
	private lateinit var statsViewGroup: ViewGroup
	private lateinit var lastRunTextView: TextView
	private lateinit var nextRunTextView: TextView

	private val isNew: Boolean
		get() = oldTask == null

	private val isEditedTaskSet: Boolean
		get() = ::editedTask.isInitialized

	/**
	 * Gives null instead of throwing on the picker screen, where bindViews runs before any task
	 * exists.
	 */
	private val nullableTask: Task?
		get() = if (isEditedTaskSet) editedTask else null

	/**
	 * Order matters here. The cancelled result is set first, so a back press or any other exit
	 * reports cancel. Then the intent's task is parsed, then saved state overrides editedTask, and
	 * only then does createContent read oldTask and taskType.
	 */
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setResult(RESULT_CANCELED)
		val jsonEntity = intent.getStringExtra(EXTRA_ORIG_TASK)
		if (jsonEntity != null) {
			val taskManager = TaskManager.getInstance()
			editedTask = taskManager.parseTask(jsonEntity)
			// Parsed a second time rather than shared, so oldTask stays the unchanged original for
			// haveSameValues in onOkay and for isNameDuplicate.
			oldTask = taskManager.parseTask(jsonEntity)
			taskType = editedTask.taskType
			LOG.i { "onCreate: edit ${TaskManager.toDebugString(oldTask)}" }
		} else {
			LOG.i { "onCreate: new " }
		}
		// The saved edited task replaces the one from the intent, which keeps edits made before a
		// rotation.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState)
		}
		createContent()
	}

	/**
	 * The content callback runs its steps in a fixed order. Views must be found before listeners
	 * are attached. Row visibility must be decided before bindViews, which fills only visible
	 * rows. enableOkay runs last because it reads that visibility and the bound text.
	 */
	private fun createContent() {
		val facade = DialogActivityFacade(this)
			.setTitle(
				if (oldTask == null) R.string.taskNewTitle else R.string.taskEditTitle)
			.setContent(R.layout.layout_task_edit)
		dialogContent = facade.content
		val facadeWithButtons = facade.useCancel { this.onCancel() }
			.useOkay { this.onOkay() }
		// Kept so enableOkay can switch it on and off later.
		okayButton = facadeWithButtons.positiveButton
		val facadeWithNeutral = facadeWithButtons.setNeutralButton(R.string.taskDeleteTask) { this.onRemoveTask() }
		// Delete is offered only when editing, and onRemoveTask relies on that.
		facadeWithNeutral.neutralButton.setVisible(oldTask != null)
		facadeWithNeutral.withContent { parentView: View ->
			findControls(parentView)
			wireControls()
			showHideControls()
			bindViews()
			enableOkay()
		}
	}

	private fun findControls(parentView: View) {
		typeSpinner = parentView.findViewById(R.id.taskTypeSpinner)
		typeTextView = parentView.findViewById(R.id.taskTypeTextView)
		nameTableRow = parentView.findViewById(R.id.taskNameTableRow)
		nameEditText = parentView.findViewById(R.id.taskNameEditText)
		ssidSpinnerTableRow = parentView.findViewById(R.id.taskSSIDSpinnerTableRow)
		ssidSpinner = parentView.findViewById(R.id.ssidSpinner)
		shortcutNameTableRow = parentView.findViewById(R.id.taskShortcutNameTableRow)
		aliasLabelEditText = parentView.findViewById(R.id.aliasLabelEditText)
		timeOfDayTableRow = parentView.findViewById(R.id.taskTimeOfDayTableRow)
		timeOfDayTextView = parentView.findViewById(R.id.taskTimeOfDayTextView)
		intervalTableRow = parentView.findViewById(R.id.taskIntervalTableRow)
		intervalSpinner = parentView.findViewById(R.id.taskIntervalSpinner)
		weekdaysTableRow = parentView.findViewById(R.id.taskWeekdaysTableRow)
		enableTableRow = parentView.findViewById(R.id.taskEnableTableRow)
		enableCheckBox = parentView.findViewById(R.id.taskEnableCheckBox)
		notifyTableRow = parentView.findViewById(R.id.taskNotifyTableRow)
		notifyCheckBox = parentView.findViewById(R.id.taskNotifyCheckBox)
		statsViewGroup = parentView.findViewById(R.id.taskStatsViewGroup)
		lastRunTextView = parentView.findViewById(R.id.taskLastRunTextView)
		nextRunTextView = parentView.findViewById(R.id.taskNextRunTextView)

		// Appends a colon to each row label's text from the layout.
		var textView = parentView.findViewById<TextView>(R.id.taskTypeTitle)
		textView.text = "${textView.text}:"
		textView = parentView.findViewById(R.id.taskNameTitle)
		textView.text = "${textView.text}:"
		textView = parentView.findViewById(R.id.taskTimeTitle)
		textView.text = "${textView.text}:"
		textView = parentView.findViewById(R.id.taskIntervalTitle)
		textView.text = "${textView.text}:"
		textView = parentView.findViewById(R.id.taskWeekdaysTitle)
		textView.text = "${textView.text}:"
	}

	/**
	 * Each listener pushes user changes straight into editedTask or re-runs validation.
	 */
	private fun wireControls() {
		typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(
				parent: AdapterView<*>?,
				view: View,
				position: Int,
				id: Long
			) {
				val taskTypeEntity =
					(typeSpinner.adapter as TaskTypeAdapter).getItem(position)
				if (taskTypeEntity != null) {
					onTaskTypeSelected(taskTypeEntity)
				}
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}
		}

		nameEditText.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

			// Blank text leaves editedTask.name unchanged. For example, clearing "Backup" keeps
			// the name "Backup" in the task, but enableOkay sees the empty field and disables
			// Okay.
			override fun afterTextChanged(s: Editable) {
				val name = s.toString()
				if (!Utils.isNullOrEmpty(name)) {
					editedTask.name = name
				}
				enableOkay()
			}
		})
		nameEditText.setInputFilter(DelegateInputFilter())

		accessPointPlugin = AccessPointPlugin(
			dialogContent,
			aliasChangedListener = object : OnAliasChangedListener {
				override fun onAliasChanged(
					alias: Alias,
					flags: Int,
					successful: Boolean
				) {
					// Alias edits only re-validate; the alias label is checked in enableOkay.
					enableOkay()
				}
			})
		accessPointPlugin.resetEnabled = false

		timeOfDayTextView.onTimeSetListener = object : TimeOfDayTextView.OnTimeSetListener {
			override fun onTimeSet(source: TimeOfDayTextView, timeOfDay: TimeOfDay) {
				onTimeOfDaySet(timeOfDay)
			}
		}

		intervalSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(
				parent: AdapterView<*>?,
				view: View,
				position: Int,
				id: Long
			) {
				(intervalSpinner.adapter as IntervalAdapter).apply {
					val interval = getItem(getPosition(id))
					if (interval != null) {
						onIntervalSelected(interval)
					}
				}
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}
		}
	}

	/**
	 * The type picker appears only for a new task with no type chosen. Otherwise rows follow the
	 * task's interfaces: AlarmTask shows the time row, PeriodicTask the interval row and WeekTask
	 * the weekdays row, and one task can show several. Stats appear only for existing tasks.
	 */
	private fun showHideControls() {
		if (isNew && taskType == resources.getInteger(R.integer.taskTypeUnknown)) {
			showTypePicker()
		} else {
			typeSpinner.setGone(true)
			typeTextView.setVisible(true)
			nameTableRow.setVisible(true)
			// TYPE_RUN_SHORTCUT is the only type with the SSID and shortcut rows; the shortcut row's
			// visibility later makes its alias label required.
			ssidSpinnerTableRow.setVisible(editedTask.taskType == TaskManager.TYPE_RUN_SHORTCUT)
			shortcutNameTableRow.setVisible(editedTask.taskType == TaskManager.TYPE_RUN_SHORTCUT)
			timeOfDayTableRow.setVisible(editedTask is AlarmTask)
			intervalTableRow.setVisible(editedTask is PeriodicTask)
			weekdaysTableRow.setVisible(editedTask is WeekTask)
			enableTableRow.setVisible(true)
			notifyTableRow.setVisible(true)
			statsViewGroup.setVisible(!isNew)
		}
	}

	private fun showTypePicker() {
		typeSpinner.setGone(false)
		typeTextView.setGone(true)
		nameTableRow.setGone(true)
		ssidSpinnerTableRow.setGone(true)
		shortcutNameTableRow.setGone(true)
		timeOfDayTableRow.setGone(true)
		intervalTableRow.setGone(true)
		weekdaysTableRow.setGone(true)
		enableTableRow.setGone(true)
		notifyTableRow.setGone(true)
		statsViewGroup.setGone(true)
	}

	/**
	 * Fills only visible rows, which is what makes the casts below line up with showHideControls.
	 * For example, the time row is visible only when editedTask is AlarmTask, so the AlarmTask
	 * cast matches it.
	 */
	private fun bindViews() {
		val taskManager = TaskManager.getInstance()
		val taskTypes = taskManager.getTaskTypes()
		taskTypes[0].value = getString(R.string.taskSelectType)

		if (typeSpinner.visibility == View.VISIBLE) {
			// The adapter is set only while the picker is showing; after a type is picked the
			// spinner is hidden.
			typeSpinner.adapter = TaskTypeAdapter(this, taskTypes)
		}
		if (typeTextView.visibility == View.VISIBLE) {
			val taskType = editedTask.taskType
			typeTextView.text = taskTypes[taskType].value
		}
		if (nameTableRow.visibility == View.VISIBLE) {
			nameEditText.setText(editedTask.name)
		}

		nullableTask?.apply {
			if (this is ShortcutIntentTask) {
				if (shortcutNameTableRow.visibility == View.VISIBLE) {
					accessPointPlugin.alias = shortcut
					accessPointPlugin.resetEnabled = false
					accessPointPlugin.bindViews()
				}
			}
		}

		if (timeOfDayTableRow.visibility == View.VISIBLE) {
			timeOfDayTextView.timeOfDay = (nullableTask as AlarmTask).timeOfDay
		}

		if (intervalTableRow.visibility == View.VISIBLE) {
			val periodicTask = nullableTask as PeriodicTask
			val intervalAdapter = IntervalAdapter(this, periodicTask)
			intervalSpinner.adapter = intervalAdapter
			// Selects the task's current interval by its identifier; passing false skips the
			// selection animation.
			val selectedInterval = intervalAdapter.getPosition(periodicTask.interval.identifier)
			intervalSpinner.setSelection(selectedInterval, false)
		}

		if (weekdaysTableRow.visibility == View.VISIBLE) {
			val weekPlugIn = WeekdayPlugIn(
				weekdaysTableRow,
				nullableTask as WeekTask,
				object : WeekdayPlugIn.OnWeekChangedListener {
					override fun onWeekChanged(weekTask: WeekTask, index: Int) {
						enableOkay()
					}
				})
			weekPlugIn.bindViews()
		}

		if (enableTableRow.visibility == View.VISIBLE) {
			enableCheckBox.isChecked = editedTask.isEnabled
			// The checkbox is set before the listener is attached, so this initial assignment does
			// not write back into the task.
			enableCheckBox.setOnCheckedChangeListener { button, value ->
				editedTask.isEnabled = value
			}
		}
		if (notifyTableRow.visibility == View.VISIBLE) {
			notifyCheckBox.isChecked = editedTask.notifyWhenRun
			notifyCheckBox.setOnCheckedChangeListener { button, value ->
				editedTask.notifyWhenRun = value
			}
		}
		// The run times are formatted once per bind, with the never-run string as the fallback.
		// Toggling the enable checkbox afterwards does not refresh the next-run text.
		if (statsViewGroup.visibility == View.VISIBLE) {
			val lastRun = editedTask.lastRunMillis
			val lastRunText = DateConverter.formatDateTime(
				this, lastRun,
				getString(R.string.taskNeverRun)
			)
			lastRunTextView.text = lastRunText
			if (editedTask.isEnabled) {
				val nextRun = editedTask.nextRunMillis
				val nextRunText = DateConverter.formatDateTime(
					this, nextRun,
					getString(R.string.taskNeverRun)
				)
				nextRunTextView.text = nextRunText
			} else {
				nextRunTextView.setText(R.string.taskIsDisabled)
			}
		}
	}


	/**
	 * Checks apply only while the name row is visible. For example, a WeekTask named "Home" with
	 * every day cleared counts 0 selected days, so Okay is disabled.
	 */
	private fun enableOkay() {
		// TYPE_UNKNOWN means no type has been picked, as in onTaskTypeSelected, so Okay stays off.
		if (taskType == TaskManager.TYPE_UNKNOWN) {
			okayButton.isEnabled = false
		} else {
			// validate
			var valid = true
			if (nameTableRow.visibility == View.VISIBLE) {
				valid = nameEditText.text.isNotEmpty()
				if (valid && shortcutNameTableRow.visibility == View.VISIBLE) {
					valid = aliasLabelEditText.text.isNotEmpty()
				}
				if (valid && editedTask is WeekTask) {
					// at least one day must be selected
					val weekTask = editedTask as WeekTask
					valid = weekTask.selectedDays.count { day -> day }.let { selected ->
						selected > 0
					}
				}
			}
			okayButton.isEnabled = valid
		}
	}

	/**
	 * Saving an unchanged existing task is treated as a cancel. A duplicate name shows a toast and
	 * keeps the dialog open. Otherwise editedTask is serialised into the launching intent and
	 * returned with RESULT_OK.
	 */
	private fun onOkay() {
		if (oldTask != null && oldTask!!.haveSameValues(editedTask)) {
			onCancel()
			return
		}
		if (isNameDuplicate) {
			ToastCompat.showToast(
				this, getString(R.string.taskNameIsDuplicate),
				CustomToastFactory { null })
			return
		}
		LOG.i { "onOkay: ${TaskManager.toDebugString(editedTask)}" }
		// return changes to caller
		val taskManager = TaskManager.getInstance()
		intent.putExtra(
			EXTRA_EDITED_TASK, taskManager.toJsonString(editedTask as BaseTask))
		setResult(RESULT_OK, intent)
		finish()
	}

	/**
	 * Keeping the task's own name is exempt, even with different letter case, so renaming "wifi
	 * on" to "WiFi On" is allowed. Any other name is looked up in the map from tasksByName.
	 */
	private val isNameDuplicate: Boolean
		get() {
			val name = editedTask.name
			if (oldTask != null && oldTask!!.name.equals(name, ignoreCase = true)) {
				return false
			}
			val taskManager = TaskManager.getInstance()
			val tasksByName = taskManager.tasksByName()
			return tasksByName.containsKey(name)
		}

	private fun onCancel() {
		setResult(RESULT_CANCELED)
		finish()
	}

	/**
	 * Returns the launching intent unchanged, still carrying EXTRA_ORIG_TASK, so the caller knows
	 * which task to delete.
	 */
	private fun onRemoveTask() {
		LOG.i { "onRemoveTask: ${TaskManager.toDebugString(oldTask)}" }
		setResult(RESULT_REMOVE, intent)
		finish()
	}

	/**
	 * Replaces editedTask with a fresh task of the chosen type and defaults: the current time, the
	 * minimum interval, and all days selected starting from Weekday.firstOfWeek().
	 */
	private fun onTaskTypeSelected(taskTypeEntity: TaskType) {
		val taskManager = TaskManager.getInstance()
		val type = taskTypeEntity.taskType()
		if (type == TaskManager.TYPE_UNKNOWN) {
			/*nothing selected*/
			return
		}
		editedTask = taskManager.createTaskFromType(type)
		this.taskType = editedTask.taskType
		if (editedTask is AlarmTask) {
			(editedTask as AlarmTask).timeOfDay = TimeOfDay(Date())
		}
		if (editedTask is PeriodicTask) {
			(editedTask as PeriodicTask).interval = (editedTask as PeriodicTask).minInterval()
		}
		if (editedTask is WeekTask) {
			(editedTask as WeekTask).apply {
				firstDay = Weekday.firstOfWeek()
				// copyOf gives the task its own array, so toggling days does not write into the
				// shared ALL_DAYS_SELECTED array.
				selectedDays = WeekTask.ALL_DAYS_SELECTED.copyOf()
			}
		}

		// Rebuilds the form for the new type: the picker hides and the type-specific rows are
		// bound.
		showHideControls()
		bindViews()
		enableOkay()
	}

	/**
	 * Reached only from the time row, which is shown only for an AlarmTask.
	 */
	private fun onTimeOfDaySet(timeOfDay: TimeOfDay) {
		val alarmTask = editedTask as AlarmTask
		alarmTask.timeOfDay = timeOfDay
	}

	private fun onIntervalSelected(interval: Interval) {
		val periodicTask = editedTask as PeriodicTask
		periodicTask.interval = interval
	}

	/**
	 * Nothing is saved on the picker screen. After a rotation there, restoreInstanceState sets the
	 * unknown type and the picker shows again.
	 */
	protected override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		if (isEditedTaskSet) {
			val taskManager = TaskManager.getInstance()
			outState.putString(EXTRA_EDITED_TASK, taskManager.toJsonString(editedTask as BaseTask))
		}
	}

	/**
	 * If the bundle holds no task, taskType is reset to the unknown value from resources.
	 */
	private fun restoreInstanceState(inState: Bundle) {
		val persisted = inState.getString(EXTRA_EDITED_TASK)
		var taskType = resources.getInteger(R.integer.taskTypeUnknown)
		if (persisted != null) {
			val task = TaskManager.getInstance().parseTask(persisted)
			editedTask = task
			taskType = task.taskType
		}
		this.taskType = taskType
	}

	companion object {

		/**
		 * Custom result code asking the caller to delete the task passed in EXTRA_ORIG_TASK.
		 */
		const val RESULT_REMOVE = 99

		const val EXTRA_ORIG_TASK = "EXTRA_ORIG_TASK"

		/**
		 * Used both as the result extra and as the saved-state key for the edited task's JSON.
		 */
		const val EXTRA_EDITED_TASK = "EXTRA_EDITED_TASK"

		private val LOG = LoggerManager.logFor(TaskEditActivity::class.java)
	}
}
