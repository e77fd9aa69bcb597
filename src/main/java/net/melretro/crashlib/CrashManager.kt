/*
 * Sets up ACRA crash reporting for an Application. Params gathers the dialog resources, recipient
 * email and logcat options, and init copies them into a core builder, then into the mail sender
 * and dialog plugin builders taken from it, and ends with ACRA.init. init reads the mutable fields
 * of Params only while it runs, so they must be set before the call.
 */
package net.melretro.crashlib

import android.app.Application
import net.melretro.core.logging.Logger
import net.melretro.core.logging.LoggerManager
import org.acra.ACRA
import org.acra.ReportField
import org.acra.config.CoreConfigurationBuilder
import org.acra.config.DialogConfigurationBuilder
import org.acra.config.MailSenderConfigurationBuilder
import org.acra.data.StringFormat

object CrashManager {

    /**
     * Passed to setSharedPreferencesName in init.
     */
    const val ACRA_SHARED_PREFS_NAME = "ACRA_SHARED_PREFS"

    class Params @JvmOverloads constructor(
            val iconResId: Int,
            val titleResId: Int,
            val email: String,
            val reportFilename: String = "ACRA-report.stacktrace.txt"
    ) {
        var textResId: Int = R.string.crashMessage
        var buttonTextResId: Int = R.string.crashOkButton
        /**
         * When null the mail subject is not set at all.
         */
        var mailSubject: String? = null
        /**
         * A value of 0 or below leaves the dialog theme unset, because init only applies it when
         * it is greater than 0.
         */
        var styleResId: Int = 0

        /**
         * When true the report is attached as a file named reportFilename; when false the file
         * name is never passed to the mail builder.
         */
        var reportAsFile: Boolean = true

        /**
         * Appended after logCatArguments in init, so the defaults give logcat the arguments "-d -v
         * threadtime *:I".
         */
        public var logCatFilters: Array<String> = arrayOf("*:I") //All components with Info level!!!

        val logCatArguments: Array<String> = arrayOf(
                "-d", //dump (stop?)
                "-v", //format as "threadtime" (date, invocation time (ms), priority/tag, pid, tid)
                "threadtime" //arguments
        )

        /**
         * Order is kept when it is spread into setReportContent.
         */
        val reportFields: List<ReportField> = mutableListOf(
                ReportField.ANDROID_VERSION,
                ReportField.APP_VERSION_NAME,
                ReportField.BRAND, ReportField.PHONE_MODEL,
                ReportField.USER_CRASH_DATE,
                ReportField.SHARED_PREFERENCES,
                ReportField.STACK_TRACE, ReportField.LOGCAT
        )

        var toastResId: Int = R.string.crashToast
        var mailBodyResId: Int = R.string.crashMailBody
    }

    fun init(app: Application, params: Params) {

        LOG.i { "Configuring ACRA..." }

        val acraBuilder = CoreConfigurationBuilder(app)

        acraBuilder
                .setBuildConfigClass(MailSenderConfigurationBuilder::class.java)
                .setReportFormat(StringFormat.KEY_VALUE_LIST)
                .setSharedPreferencesName(ACRA_SHARED_PREFS_NAME)
                .setResReportSendSuccessToast(params.toastResId)
                .setReportContent(*params.reportFields.toTypedArray())
                .setLogcatArguments(*(params.logCatArguments + params.logCatFilters))

        // Plugin builders come from acraBuilder, so their settings reach ACRA through the single
        // ACRA.init call below.
        val mailBuilder = acraBuilder.getPluginConfigurationBuilder(MailSenderConfigurationBuilder::class.java)
        mailBuilder.setEnabled(true)
                .setMailTo(params.email)
                .setResBody(params.mailBodyResId)
                .setReportAsFile(params.reportAsFile)

        if (params.reportAsFile) {
            //never set this if reporting as body
            mailBuilder.setReportFileName(params.reportFilename)
        }

        params.mailSubject?.let { mailBuilder.setSubject(it) }

        val dialogBuilder = acraBuilder.getPluginConfigurationBuilder(DialogConfigurationBuilder::class.java)
        dialogBuilder.setEnabled(true)
                .setResIcon(params.iconResId)
                .setResTitle(params.titleResId)
                .setResText(params.textResId)
                .setResPositiveButtonText(params.buttonTextResId)


        if (params.styleResId > 0) {
            dialogBuilder.setResTheme(params.styleResId)
        }

        // Any exception from ACRA.init is printed and swallowed, so the app keeps starting, but
        // without crash reporting.
        try {
            ACRA.init(app, acraBuilder)
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

}

internal val LOG: Logger = LoggerManager.logFor(CrashManager::class.java)
