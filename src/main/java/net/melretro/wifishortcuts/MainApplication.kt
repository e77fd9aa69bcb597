/*
 * Initializes the app when its process starts: version reporting, logging, crash reporting,
 * singletons, the job manager, notification channels, the monitor service and two recurring
 * notice-check tasks. It also serves as the JobCreator. The job manager hands back a stored job
 * name, create rebuilds the task through TaskManager, and only an IntentTask gets a job; for any
 * other name the jobs with that tag are cancelled. sendNotification and sendNoticesNotification
 * post auto-cancelling notifications on the app channel and the notices channel; on Oreo or later
 * onCreate creates those channels first. onCreate initializes TaskManager before the job manager
 * and the checkers, because both use TaskManager.getInstance.
 */
package net.melretro.wifishortcuts

import android.annotation.TargetApi
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator
import com.evernote.android.job.JobManager

import java.util.concurrent.TimeUnit

import net.melretro.core.Versions
import net.melretro.core.versionName
import net.melretro.core.logging.LoggerManager
import net.melretro.crashlib.CrashManager
import net.melretro.wifishortcuts.jobs.IntentJob
import net.melretro.wifishortcuts.jobs.IntentTask
import net.melretro.wifishortcuts.jobs.Interval
import net.melretro.wifishortcuts.jobs.TaskManager
import net.melretro.wifishortcuts.notices.CheckerTask
import net.melretro.wifishortcuts.receivers.UpgradeReceiver
import net.melretro.wifishortcuts.services.MonitorService
import net.melretro.wifishortcuts.settings.AppPreferences

class MainApplication
    : Application(),
      JobCreator
{
    companion
    object
    {
        private
        // Tasks are saved and looked up by this name, so a task stored under any other name is not
        // found, and a new checker would be scheduled.
        val CHECK_BULLETINS_NAME = "Check bulletins";

        private
        val CHECK_RELEASES_NAME = "Check releases"

    } //companion

    override
    fun onCreate()
    {
        super.onCreate()

        UpgradeReceiver.reportVersion(this);

        LoggerManager.init(this, R.array.releaseLogSettings);

        //init crash handler
        // The app's version name is placed into the crash report filename format.
        val
        filename = getString(R.string.crashReportFilenameFormat, versionName())

        val
        email = getString(R.string.appEmail)

        // Takes the icon, the app name, the contact email and the filename format built above; the
        // fields set inside also take effect only because CrashManager.init runs after them.
        CrashManager.Params(R.drawable.ic_launcher, R.string.appName, email, filename)
            .also()
            {
                //theme
                it.styleResId = R.style.AppCompatDialogActivity

                //save report to file
                it.reportAsFile = true;

                //capture debug log
                it.logCatFilters = resources.getStringArray(R.array.releaseLogCatFilters)

                CrashManager.init(this, it)

            } //Params.also

        //init singletons & other objects
        configSingletons();

        //init jobs
        configJobManager();

        //add notification channels
        if (Versions.isOreoOrGreater())
            // NotificationChannel exists only from API 26, hence this guard and the @TargetApi on
            // the method.
            configNotificationChannels();

        //start service
        startStatusService()

        // Needs TaskManager.init from configSingletons to have run, since it calls
        // TaskManager.getInstance.
        initNoticeCheckers();

    } //onCreate

    private
    fun configJobManager()
    {
        // Registers this class so the job manager calls create for each stored job; it also
        // creates the instance that JobManager.instance() returns in create.
        JobManager
            .create(this)
            .addJobCreator(this)
    }

    override
    fun create(jobName: String): Job?
    {
        //this creates a Job from stored data
        //to be added to JobManager

        //recreate the instance of Task from jobName
        val
        // A null result, or any task that is not an IntentTask, takes the else branch, so that job
        // name gets no Job.
        task = TaskManager.getInstance().loadTask(jobName)

        return  if (task is IntentTask)
                    IntentJob(task)
                else
                {
                    //cancel all handling unmanaged tags
                    JobManager.instance().cancelAllForTag(jobName)

                    //no job was created
                    null
                }
    }

    private
    fun configSingletons()
    {
        //create/init singleton classes
        AppPreferences.init(this);
        TaskManager.init(this);

    } //configSingletons

    private
    fun startStatusService()
    {
        MonitorService.start(this, javaClass.simpleName);
    } //startStatusService

    @TargetApi(Build.VERSION_CODES.O)
    private
    fun configNotificationChannels()
    {
        //get channel parameters
        val
        name = getString(R.string.appChannelName);
        val
        // The app and notices channels use default importance; only the status service channel is
        // set to IMPORTANCE_MIN.
        importance = NotificationManager.IMPORTANCE_DEFAULT

        //configure channel
        val
        channel = NotificationChannel(getString(R.string.appChannelId), name, importance)

        //register with system
        val
        notificationManager = getSystemService(NotificationManager::class.java)

        // The channels are created on every launch; the system keeps a single channel per id.
        notificationManager.createNotificationChannel(channel);

        val
        noticeName = getText(R.string.noticesChannelName);

        notificationManager
            .createNotificationChannel(
                NotificationChannel(
                    getString(R.string.noticesChannelId),
                    noticeName,
                    importance
                )
            )

        //add channel for the status service
        notificationManager
            .createNotificationChannel(
                NotificationChannel(
                    getString(R.string.wifiStatusServiceChannelId),
                    getString(R.string.wifiStatusServiceChannelName),
                    NotificationManager.IMPORTANCE_MIN
                )
            )

    } //configNotificationChannels

    fun
    sendNotification(
        id: Int,
        title: CharSequence,
        body: CharSequence,
        intent: PendingIntent? = null)
    {
        //create builder
        val
        // Posts on the app channel; auto-cancel removes the notification once it is tapped, and a
        // null intent means a tap opens nothing.
        builder =
            NotificationCompat
                .Builder(this, getString(R.string.appChannelId))
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notify)
                .setAutoCancel(true)
                .setContentIntent(intent);

        //send notification
        val
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;

        // A later notification with the same id replaces this one.
        notificationManager.notify(id, builder.build());

    } //sendNotification

    fun
    sendNoticesNotification(
        id: Int,
        title: CharSequence,
        body: CharSequence,
        intent: PendingIntent? = null)
    {
        //create builder
        val
        // Same as sendNotification, except that it posts on the notices channel.
        builder =
            NotificationCompat
                .Builder(this, getString(R.string.noticesChannelId))
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notify)
                .setAutoCancel(true)
                .setContentIntent(intent);

        //send notification
        val
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;

        // Ids are shared within the app, so reusing one from sendNotification replaces that
        // notification.
        notificationManager.notify(id, builder.build());

    } //sendNoticesNotification

    private
    fun initNoticeCheckers()
    {
        val
        taskManager = TaskManager.getInstance()

        val
        // This 12-hour interval is the last argument of both checkers; their other interval is 90
        // seconds for bulletins and 60 seconds for releases.
        interval = Interval(TimeUnit.HOURS, 12)

        //check if already scheduled
        taskManager.loadTask(CHECK_BULLETINS_NAME)
            ?: CheckerTask(
                CHECK_BULLETINS_NAME,
                TaskManager.TYPE_CHECK_BULLETINS,
                Interval(TimeUnit.SECONDS, 90),
                interval
            ).also()
            {
                //schedule with manager
                taskManager.scheduleTask(it);

                //save to prefs
                taskManager.saveTask(it);

            }

        //check if already scheduled
        if (taskManager.loadTask(CHECK_RELEASES_NAME) == null)
        {
            // Runs only when no saved task has this name; saving it lets later launches find it
            // and skip scheduling again.
            CheckerTask(
                CHECK_RELEASES_NAME,
                TaskManager.TYPE_CHECK_RELEASES,
                Interval(TimeUnit.SECONDS, 60),
                interval
            ).also()
            {
                //schedule with manager
                taskManager.scheduleTask(it);

                //save to prefs
                taskManager.saveTask(it);

            }
        }

    } //initNoticeCheckers

} //MainApplication
