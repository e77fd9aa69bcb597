package net.melretro.wifishortcuts.jobs

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import java.util.Calendar
import net.melretro.core.DateConverter
import net.melretro.core.logging.LogLevel
import net.melretro.core.logging.LoggerManager

/**
 * A job that executes an intent task.
 */
class IntentJob(private val mTask: IntentTask) : Job() {

    //region Public methods

    fun schedule(extras: PersistableBundleCompat?) : Int {
        // The InitialIntervalTask check comes first, so a task implementing both interfaces gets
        // exact scheduling.
        when (mTask) {
            is InitialIntervalTask -> return scheduleExact(extras)
            is PeriodicTask -> return schedulePeriodic(extras)
            else -> throw IllegalStateException("Unrecognized task type.")
        }
    }

    //endregion

    /**
     * Schedules a single job at a time, calculating the delay for the next
     * job at the end of the current job's onRunJob().
     */
    private fun scheduleExact(extras: PersistableBundleCompat?) : Int {
        if (mTask !is InitialIntervalTask)
            throw IllegalArgumentException("Task '${mTask.name}' must be an initial interval task.")

        val now = Calendar.getInstance()
        // Reading time forces Calendar to recompute its fields before the offset is added.
        now.time // Normalizes the time

        // Calculate the milliseconds until the job should be triggered
        val millis = mTask.calcFirstIntervalMillis(now)

        // Set the date/time to when the job will be triggered
        now.add(Calendar.MILLISECOND, millis.toInt())
        now.time // Normalizes the time
        val nextTime = now.timeInMillis
        mTask.nextRunMillis = nextTime
        // nextRunMillis is saved before the job is requested. The cast throws for tasks that do
        // not extend BaseTask.
        TaskManager.instance.saveTask(mTask as BaseTask)

        val requestBuilder = JobRequest.Builder(mTask.name!!)
        extras?.let { requestBuilder.setExtras(it) }
        // True, so a pending job with the same tag is replaced rather than duplicated.
        requestBuilder.setUpdateCurrent(true)
        requestBuilder.setExact(millis)
        return requestBuilder.build().schedule()
    }

    /**
     * Schedules a repeating job.
     */
    private fun schedulePeriodic(extras: PersistableBundleCompat?) : Int {    // TODO: Allow setting flexibility (see setFlexMs() in JobRequest.Builder)

        if (mTask !is PeriodicTask)
            throw IllegalArgumentException("Task '${mTask.name}' must be a periodic task.")

        val interval = mTask.interval.durationMillis()

        // Set the date/time of the first run
        val now = Calendar.getInstance()
        // The first run comes one full interval from now, the same as the periodic request's first
        // delay.
        now.add(Calendar.MILLISECOND, interval.toInt())
        val nextTime = now.timeInMillis
        mTask.nextRunMillis = nextTime
        TaskManager.instance.saveTask(mTask as BaseTask)

        val requestBuilder = JobRequest.Builder(mTask.name!!)
        extras?.let { requestBuilder.setExtras(it) }
        requestBuilder.setUpdateCurrent(true)
        requestBuilder.setPeriodic(interval)
        val id = requestBuilder.build().schedule()

        LOG.d { "schedulePeriodic: ${mTask.name} ($id)" }

        return id
    }

    /**
     * Reschedules a single shot job at a time.
     */
    private fun rescheduleExact(params: Params, intervalMillis: Long) {

        val requestBuilder = JobRequest.Builder(params.tag)
        requestBuilder.setExtras(params.extras)
        // False, so scheduling the follow-up does not cancel the jobs with this tag, including the
        // one now running.
        requestBuilder.setUpdateCurrent(false)
        requestBuilder.setExact(intervalMillis)
        requestBuilder.build().schedule()

        LOG.d { "rescheduleExact: ${params.tag}(${params.id})" }
    }

    override fun onRunJob(params: Params): Result {

        // Preset the next date/time
        val taskManager = TaskManager.instance
        val now = Calendar.getInstance()

        // Run times are computed and saved before the task runs. They are updated even when
        // shouldRunJob skips it.
        mTask.lastRunMillis = now.timeInMillis
        val nextMillis = if (mTask is RepeatingTask) {
            mTask.calcNextIntervalMillis(now)
        } else {
            null
        }
        if (nextMillis != null) {
            // The offset is added as an Int, so it must stay under about 24.8 days.
            now.add(Calendar.MILLISECOND, nextMillis.toInt())
            mTask.nextRunMillis = now.timeInMillis
        }
        else {
            mTask.nextRunMillis = null
        }
        taskManager.saveTask(mTask as BaseTask)

        if (LOG.isLoggable(LogLevel.DEBUG)) {
            LOG.d {
                "onRunJob:" +
                        " ${params.tag}(${params.id})" +
                        " Next=${DateConverter.formatDateTime(context, mTask.nextRunMillis, "null")}" }
        }

        var result = Result.SUCCESS

        // When skipped, result stays SUCCESS, so the next exact run is still scheduled.
        if (taskManager.shouldRunJob(mTask)) {
            result = onRunJobImpl(mTask)
            if (mTask.notifyWhenRun) taskManager.notifyJobRan(mTask, result != Result.FAILURE)
        }
        // Schedule the next run only after a successful result
        if (result != Result.FAILURE && mTask is RepeatingTask && params.isExact) {
            rescheduleExact(params, nextMillis!!)
        }

        return result
    }

    private fun onRunJobImpl(task: IntentTask): Result {

        return try {
            // Any exception becomes FAILURE, which stops further exact rescheduling.
            context.startService(task.intent)
            Result.SUCCESS
        } catch (ex: Exception) {
            ex.printStackTrace()
            Result.FAILURE
        }
    }

    companion object {
        private val LOG = LoggerManager.logFor(IntentJob::class.java)
    }
}
