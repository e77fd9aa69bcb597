/*
 * Stores tasks as JSON strings in a private shared-preferences file, keyed by task name, and maps
 * integer task types to Task classes, launch intents and display names. The companion init calls
 * super.init and then fills the time-unit names, the intervals and the type-to-class list. Every
 * JSON read and write builds its type adapter factory from that class list, so saving and parsing
 * only work once initClasses has run. Scheduling wraps an IntentTask in an IntentJob and starts
 * MonitorService. Cancelling cancels the jobs tagged with the task name and can also delete the
 * stored entry, which stops MonitorService when no widget ids are stored.
 */
package net.melretro.wifishortcuts.jobs

import android.content.Context
import android.content.Intent
import androidx.collection.LongSparseArray
import com.evernote.android.job.JobManager
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import java.util.EnumMap
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit
import net.melretro.core.AppContextSingleton
import net.melretro.core.JsonSerializer
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.MainApplication
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.notices.CheckerService
import net.melretro.wifishortcuts.notices.CheckerTask
import net.melretro.wifishortcuts.services.MonitorService
import net.melretro.wifishortcuts.services.ShortcutService
import net.melretro.wifishortcuts.settings.AppPreferences

class TaskManager private constructor(val appContext: Context) {
    /**
     * Filled by initTimeUnitNames and read by getTimeUnitName; the single and plural maps are
     * split by duration.
     */
    private val timeUnitSingleNames: EnumMap<TimeUnit, String> = EnumMap(TimeUnit::class.java)
    private val timeUnitPluralNames: EnumMap<TimeUnit, String> = EnumMap(TimeUnit::class.java)
    /**
     * Keyed by Interval.identifier; filterIntervals compares these keys against bounds in
     * milliseconds.
     */
    private val intervals = LongSparseArray<Interval>()
    /**
     * The list position equals the task type constant, and the TYPE_UNKNOWN slot holds null.
     */
    private val typeClasses = ArrayList<Class<out Task>?>()

    companion object : AppContextSingleton<TaskManager>(::TaskManager) {
        private val LOG = LoggerManager.logFor(TaskManager::class.java)

        private const val TASK_PREF_FILENAME = "TASK_PREFS"

        const val TYPE_UNKNOWN = 0
        const val TYPE_ENABLE_WIFI = 1
        const val TYPE_DISABLE_WIFI = 2
        const val TYPE_RUN_SHORTCUT = 3
        const val TYPE_CHECK_RELEASES = 4
        const val TYPE_CHECK_BULLETINS = 5

        // The three fill steps run only after super.init returns, so the maps and lists are empty
        // during construction.
        override fun init(arg: Context): TaskManager {
            return super.init(arg).apply {
                initTimeUnitNames(appContext)
                initIntervals(appContext)
                initClasses()
            }
        }

        @JvmStatic
        fun toDebugString(task: Task?): String {
            // For example, a task named Night of type 2 gives 'Night(2)', and a null task gives
            // 'null'.
            return task?.let { "'${it.name}(${it.taskType})'" } ?: "'null'"
        }
    }

    init {
        val prefs = appContext.getSharedPreferences(TASK_PREF_FILENAME, Context.MODE_PRIVATE)
        // A stored "IDLE_WIFI" entry is deleted on every construction; this goes through
        // removeTask, so MonitorService may be stopped here too.
        if (prefs.contains("IDLE_WIFI")) {
            removeTask("IDLE_WIFI")
        }
    }

    private fun initTimeUnitNames(context: Context) {
        timeUnitPluralNames[TimeUnit.DAYS] = context.getString(R.string.timeUnitDays)
        timeUnitPluralNames[TimeUnit.HOURS] = context.getString(R.string.timeUnitHours)
        timeUnitPluralNames[TimeUnit.MICROSECONDS] = context.getString(R.string.timeUnitMicros)
        timeUnitPluralNames[TimeUnit.MILLISECONDS] = context.getString(R.string.timeUnitMillis)
        timeUnitPluralNames[TimeUnit.MINUTES] = context.getString(R.string.timeUnitMinutes)
        timeUnitPluralNames[TimeUnit.NANOSECONDS] = context.getString(R.string.timeUnitNanos)
        timeUnitPluralNames[TimeUnit.SECONDS] = context.getString(R.string.timeUnitSeconds)
        timeUnitSingleNames[TimeUnit.DAYS] = context.getString(R.string.timeUnitDay)
        timeUnitSingleNames[TimeUnit.HOURS] = context.getString(R.string.timeUnitHour)
        timeUnitSingleNames[TimeUnit.MICROSECONDS] = context.getString(R.string.timeUnitMicro)
        timeUnitSingleNames[TimeUnit.MILLISECONDS] = context.getString(R.string.timeUnitMilli)
        timeUnitSingleNames[TimeUnit.MINUTES] = context.getString(R.string.timeUnitMinute)
        timeUnitSingleNames[TimeUnit.NANOSECONDS] = context.getString(R.string.timeUnitNano)
        timeUnitSingleNames[TimeUnit.SECONDS] = context.getString(R.string.timeUnitSecond)
    }

    private fun initIntervals(context: Context) {
        // Both arrays are paired by index, and each name must be a TimeUnit constant name, or
        // valueOf throws. An Interval whose identifier is already present replaces the earlier
        // one.
        val names = context.resources.getStringArray(R.array.intervalTimeUnits)
        val values = context.resources.getIntArray(R.array.intervalValues)
        for (i in values.indices) {
            val name = names[i]
            val timeUnit = TimeUnit.valueOf(name)
            val value = values[i].toLong()
            val interval = Interval(timeUnit, value)
            intervals.put(interval.identifier, interval)
        }
    }

    // Indexed by task type.
    private fun initClasses() {
        // Adding at ascending indices is the same as appending, which keeps each class at the
        // position of its constant for getClassFor. Two types share AlarmIntentTask and two share
        // CheckerTask.
        typeClasses.add(TYPE_UNKNOWN, null)
        typeClasses.add(TYPE_ENABLE_WIFI, AlarmIntentTask::class.java)
        typeClasses.add(TYPE_DISABLE_WIFI, AlarmIntentTask::class.java)
        typeClasses.add(TYPE_RUN_SHORTCUT, ShortcutIntentTask::class.java)
        typeClasses.add(TYPE_CHECK_RELEASES, CheckerTask::class.java)
        typeClasses.add(TYPE_CHECK_BULLETINS, CheckerTask::class.java)
    }

    fun getIntentFor(task: Task): Intent {
        // The shortcut case casts to ShortcutTask, so a task of that type with another class
        // throws ClassCastException. TYPE_UNKNOWN and any other value throw.
        when (task.taskType) {
            TYPE_DISABLE_WIFI -> return ShortcutService.createEnableWiFiIntent(appContext, false)
            TYPE_ENABLE_WIFI -> return ShortcutService.createEnableWiFiIntent(appContext, true)
            TYPE_RUN_SHORTCUT -> return ShortcutService.createRunShortcutIntent(appContext, (task as ShortcutTask).shortcut)
            TYPE_CHECK_RELEASES -> return CheckerService.createCheckNoticesIntent(appContext, true)
            TYPE_CHECK_BULLETINS -> return CheckerService.createCheckNoticesIntent(appContext, false)
            else -> throw IllegalArgumentException("Task type '${task.taskType}' unknown.")
        }
    }

    private fun getClassFor(taskType: Int): Class<out Task>? {
        // Valid types are 0 to 5; type 0 passes the check but yields null.
        return if (taskType >= 0 && taskType < typeClasses.size) {
            typeClasses[taskType]
        } else {
            throw IllegalArgumentException("Task type '$taskType' unknown.")
        }
    }

    /**
     * The class needs a public constructor taking an int, for example type 1 calls
     * AlarmIntentTask(1). Any other reflection failure is printed and falls through to the final
     * throw.
     */
    fun createTaskFromType(taskType: Int): Task {
        val taskClass = getClassFor(taskType)
        taskClass?.let {
            try {
                val c = taskClass.getConstructor(Integer.TYPE)
                return c.newInstance(taskType)!!
            } catch (e: NoSuchMethodException) {
                throw IllegalArgumentException("Class '${taskClass.simpleName}' must have a public ctor(int).")
            } catch (e: SecurityException) {
                throw IllegalArgumentException("Class '${taskClass.simpleName}' must have a public ctor(int).")
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
        }

        // Reached for TYPE_UNKNOWN, whose class is null, or when construction failed.
        throw IllegalArgumentException("Task type '$taskType' unknown.")
    }

    fun getTaskCount(): Int {
        val prefs = appContext.getSharedPreferences(TASK_PREF_FILENAME, Context.MODE_PRIVATE)
        // Counts every stored entry, including the checker tasks that allTasks hides by default.
        return prefs.all.size
    }

    fun toJsonString(task: Task): String {
        // Registering the runtime type adapter factory records the concrete subtype, which
        // fromJsonString needs to rebuild the right class.
        val tb = JsonSerializer<Task>(task.javaClass, false, GsonBuilder())
        tb.builder.registerTypeAdapterFactory(getJsonTypeAdapterFactory())
        return tb.putToString(task)
    }

    private fun fromJsonString(json: String): Task {
        // The target is the base Task class, and the factory chooses the subtype from the stored
        // type information.
        val tb = JsonSerializer<Task>(Task::class.java, false, GsonBuilder())
        tb.builder.registerTypeAdapterFactory(getJsonTypeAdapterFactory())
        try {
            return tb.getFromString(json) as Task
        } catch (ex: JsonSyntaxException) {
            // The raw JSON is logged and the exception rethrown, so callers still see the failure.
            LOG.e({ json }, ex)
            throw ex
        }

    }

    /**
     * Saving under an existing name replaces that entry, and apply() writes asynchronously.
     */
    fun saveTask(task: Task) {
        val prefs = appContext.getSharedPreferences(TASK_PREF_FILENAME, Context.MODE_PRIVATE)
        val taskName = task.name
        val ed = prefs.edit()
        ed.putString(taskName, toJsonString(task))
        ed.apply()
    }

    fun loadTask(name: String): Task? {
        val prefs = appContext.getSharedPreferences(TASK_PREF_FILENAME, Context.MODE_PRIVATE)
        val json = prefs.getString(name, null)
        return if (json != null) parseTask(json) else null
    }

    /**
     * MonitorService is stopped only when no widget ids are stored.
     */
    private fun removeTask(taskName: String) {
        val prefs = appContext.getSharedPreferences(TASK_PREF_FILENAME, Context.MODE_PRIVATE)
        val ed = prefs.edit()
        ed.remove(taskName)
        ed.apply()

        val widgetIds = AppPreferences.instance.allWidgetIds
        if (widgetIds.isEmpty()) {
            MonitorService.stop(appContext)
        } else {
            LOG.i { "removeTask: WifiStateReceiver not disabled; widgets exist." }
        }
    }

    /**
     * Every stored value is parsed, so a single entry that fails to parse makes the whole call
     * throw. Check-release and check-bulletin tasks are left out unless includeHidden is true.
     */
    fun tasksByName(includeHidden: Boolean = false): Map<String, Task> {
        val result = HashMap<String, Task>()
        val prefs = appContext.getSharedPreferences(TASK_PREF_FILENAME, Context.MODE_PRIVATE)
        for ((key, value) in prefs.all) {
            val task = parseTask(value.toString())
            if (includeHidden || (task.taskType != TYPE_CHECK_BULLETINS && task.taskType != TYPE_CHECK_RELEASES)) {
                result[key] = task
            }
        }

        return result
    }

    /**
     * The list follows HashMap value order, which is unspecified.
     */
    fun allTasks(includeHidden: Boolean = false): List<Task> {
        val tasksByName = tasksByName(includeHidden)
        return ArrayList(tasksByName.values)
    }

    fun parseTask(s: String): Task {
        return fromJsonString(s)
    }

    /**
     * A fresh factory is built on each call from typeClasses. Classes that appear twice are
     * registered once, because registerSubtype rejects a class that is already registered.
     */
    fun getJsonTypeAdapterFactory(): RuntimeTypeAdapterFactory<Task> {
        val typeAdapterFactory = RuntimeTypeAdapterFactory.of(Task::class.java).recognizeSubtypes()
        val registeredTypes = HashSet<Class<*>>()
        for (cls in typeClasses) {
            if (cls != null && !registeredTypes.contains(cls)) {
                typeAdapterFactory.registerSubtype(cls)
                registeredTypes.add(cls)
            }
        }

        return typeAdapterFactory
    }

    /**
     * A null task also fails the IntentTask check and throws.
     */
    fun scheduleTask(task: Task?) {
        if (task !is IntentTask) throw UnsupportedOperationException("Task must be IntentTask.")
        val job = IntentJob(task)
        job.schedule(null)
        MonitorService.start(appContext, javaClass.simpleName + ".scheduleTask")
    }

    fun cancelTask(task: Task, remove: Boolean) {
        cancelTask(task.name, remove)
    }

    /**
     * Jobs are matched by a tag equal to the task name, and a null name throws
     * NullPointerException at the !! operator.
     */
    private fun cancelTask(taskName: String?, remove: Boolean) {
        val jm = JobManager.instance()
        jm.cancelAllForTag(taskName!!)
        if (remove) {
            removeTask(taskName)
        }
    }

    /**
     * A suspended Suspendable task is never scheduled, even when it is enabled.
     */
    fun shouldScheduleJob(task: Task): Boolean {
        if (task is Suspendable && task.isSuspended) return false
        return task.isEnabled
    }

    /**
     * This applies the same rule as shouldScheduleJob at the moment the job runs.
     */
    fun shouldRunJob(task: Task): Boolean {
        if (task is Suspendable && task.isSuspended) return false
        return task.isEnabled
    }

    /**
     * The notification id is the task identifier truncated to Int, and appContext must be a
     * MainApplication or the cast throws.
     */
    fun notifyJobRan(task: IntentTask, success: Boolean) {
        var msg = appContext.getString(R.string.taskNotifySuccess, task.name)
        if (!success) msg = appContext.getString(R.string.taskNotifyFailed, task.name)
        (appContext as MainApplication).sendNotification(task.identifier.toInt(), appContext.getString(R.string.appName), msg)
    }

    fun getTaskTypes(): List<TaskType> {
        val result = ArrayList<TaskType>()
        // Names and values are paired by index, so names must be at least as long as values.
        val names = appContext.resources.getStringArray(R.array.taskTypeNames)
        val values = appContext.resources.getIntArray(R.array.taskTypeValues)

        for (i in values.indices) {
            val identifier = values[i]
            val name = names[i]
            val taskType = TaskType(identifier, name)
            result.add(taskType)
        }

        return result
    }

    fun getTimeUnitName(timeUnit: TimeUnit, duration: Long): String? {
        // Only durations above 1 use the plural map, so 1, 0 and negative values get singular
        // names.
        val names = if (duration > 1) timeUnitPluralNames else timeUnitSingleNames
        return names[timeUnit]
    }

    /**
     * Both bounds are inclusive and converted to milliseconds. For example, MINUTES with 5 and 60
     * keeps keys from 300000 to 3600000, in ascending key order because LongSparseArray stores its
     * keys sorted.
     */
    fun filterIntervals(units: TimeUnit, min: Int, max: Int): List<Interval> {
        val result = ArrayList<Interval>()
        val minMillis = units.toMillis(min.toLong())
        val maxMillis = units.toMillis(max.toLong())
        var i = 0
        val len = intervals.size()
        while (i < len) {
            val key = intervals.keyAt(i)
            if (minMillis <= key && maxMillis >= key) {
                result.add(intervals.valueAt(i))
            }

            i++
        }

        return result
    }

}
