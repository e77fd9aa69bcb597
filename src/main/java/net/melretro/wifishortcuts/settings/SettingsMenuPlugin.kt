/*
 * Attaches a popup settings menu to a trigger view and sends each chosen item to an action:
 * opening another screen, exporting or importing preferences through a background service, saving
 * a log file, composing an email, or checking for releases and bulletins. The popup is built on
 * the first click and reused after that. Every screen launch goes through the caller's listener,
 * which decides whether this class starts the activity. Storage actions wait for the permission
 * callback, and network check results are posted to the main looper before any toast is shown.
 */
package net.melretro.wifishortcuts.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.melretro.core.showToast
import net.melretro.core.StorageUtils
import net.melretro.core.logging.LogCatWriter
import net.melretro.core.logging.Logger
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.MainActivity
import net.melretro.wifishortcuts.MainApplication
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.jobs.TaskListActivity
import net.melretro.wifishortcuts.notices.BulletinChecker
import net.melretro.wifishortcuts.notices.ReleaseChecker
import net.melretro.wifishortcuts.services.ImportExportService
import net.melretro.wifishortcuts.utils.PermissionManager
import net.melretro.wifishortcuts.utils.hasNetwork

/**
 * lockSSID and lockWidgetId may be null and are only passed on to the label and widget list
 * screens.
 */
class SettingsMenuPlugin(
    private val activity: Activity,
    private val triggerView: View,
    private val lockSSID: String?,
    private val lockWidgetId: Int?,
    private val startActivityListener: (Intent) -> Boolean
): View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Built once, on first access, so the Import and Updates items keep the visibility they had at
     * the first click; an export file created later, or a network change, is not reflected while
     * this instance lives.
     */
    private val popupMenu by lazy {
        val menuWrapper = ContextThemeWrapper(activity, R.style.MainPopupMenu)
        val popup = PopupMenu(menuWrapper, triggerView)

        popup.inflate(R.menu.main_popup)
        popup.setOnMenuItemClickListener(this)

        val folder = activity.getString(R.string.exportFolderName)
        val filename = activity.getString(R.string.exportFilename)
        val file = StorageUtils.getExternalStorageFile(folder, filename)

        // Import is only offered when an export file exists; update checks need a network
        popup.menu.findItem(R.id.mainMenuImport).isVisible = file.exists()
        popup.menu.findItem(R.id.mainMenuUpdates).isVisible = activity.hasNetwork()

        return@lazy popup
    }

    init {
        // Constructing the plugin is enough to wire the view, because this replaces any click
        // listener the view already had.
        triggerView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        LOG.i { "onClick: show popup" }
        // The first call here builds the popup, which inflates the menu and checks the export file
        // and the network.
        popupMenu.show()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mainMenuContact -> {
                composeEmail()
            }
            R.id.mainMenuExport -> {
                onExport()
            }
            R.id.mainMenuHelp -> {
                dispatchActivity(HelpListActivity.createIntent(activity))
            }
            R.id.mainMenuImport -> {
                onImport()
            }
            R.id.mainMenuLabels -> {
                dispatchActivity(AliasListActivity.createIntent(activity, lockSSID))
            }
            R.id.mainMenuLog -> {
                doLogCat()
            }
            R.id.mainMenuTasks -> {
                dispatchActivity(TaskListActivity.createIntent(activity))
            }
            R.id.mainMenuUpdates -> {
                checkForUpdates()
                // Both checks start together and each reports on its own, so one tap can show two
                // toasts, for example two check-failed toasts if both requests fail.
                checkForBulletins()
            }
            R.id.mainMenuWhatsNew -> {
                dispatchActivity(MainActivity.createWhatsNewIntent(activity))
            }
            R.id.mainMenuWidgets -> {
                dispatchActivity(WidgetListActivity.createIntent(activity, lockWidgetId))
            }
        }
        // Returns true for every id, including ones not matched above, so the menu always treats
        // the click as handled.
        return true
    }

    private fun dispatchActivity(intent: Intent) {
        // The listener acts as a gate: true lets this class start the intent, false means the
        // caller handled or refused it.
        if (startActivityListener(intent)) activity.startActivity(intent)
    }

    private fun checkForUpdates() {
        LOG.i { "checkForUpdates" }

        // The result callbacks may arrive off the UI thread, so each toast is posted to the main
        // looper.
        val handler = Handler(activity.mainLooper)
        val checker = ReleaseChecker()

        checker.findPosts(23) { result ->
            result.onFailure {
                handler.post {
                    activity.showToast(R.string.noticeCheckFailed)
                }
            }

            result.onSuccess { posts ->
                if (posts.isNotEmpty()) {
                    handler.post {
                        activity.showToast(R.string.noticeReleaseAvailable)
                    }
                    // Notifications are raised for every post in the list, straight from the
                    // callback rather than through the handler.
                    posts.forEach { post ->
                        checker.notify(activity.application as MainApplication, post)
                    }
                } else {
                    handler.post {
                        activity.showToast(R.string.noticeReleaseNone)
                    }
                }
            }
        }
    }

    private fun checkForBulletins() {
        LOG.i { "checkForBulletins" }

        val handler = Handler(activity.mainLooper)
        val checker = BulletinChecker()

        checker.findPosts() { result ->
            result.onFailure {
                handler.post {
                    activity.showToast(R.string.noticeCheckFailed)
                }
            }

            result.onSuccess { posts ->
                if (posts.isNotEmpty()) {
                    handler.post {
                        activity.showToast(R.string.noticeBulletinAvailable)
                    }
                    posts.forEach { post ->
                        checker.notify(activity.application as MainApplication, post)
                    }
                } else {
                    handler.post {
                        activity.showToast(R.string.noticeBulletinNone)
                    }
                }
            }
        }
    }

    private fun onExport() {
        LOG.i { "onExport" }
        // If permission is denied, the callback does nothing and shows no message; the work only
        // runs when access is granted.
        PermissionManager.checkStoragePermission(activity) { granted ->
            if (granted) {
                val intent = Intent(activity, ImportExportService::class.java)
                intent.action = ImportExportService.EXPORT_PREFS
                ImportExportService.enqueueWork(activity, intent)
            }
        }
    }

    private fun onImport() {
        LOG.i { "onImport" }
        // Mirrors onExport except for the action. The Import item appears only if the export file
        // existed when the popup was built.
        PermissionManager.checkStoragePermission(activity) { granted ->
            if (granted) {
                val intent = Intent(activity, ImportExportService::class.java)
                intent.action = ImportExportService.IMPORT_PREFS
                ImportExportService.enqueueWork(activity, intent)
            }
        }
    }

    private fun composeEmail() {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(activity.getString(R.string.appEmail)))

        // When no app can handle mailto, nothing happens and the user gets no message. When an app
        // can, the intent still goes through dispatchActivity, so the listener can refuse it.
        if (intent.resolveActivity(activity.packageManager) != null) {
            dispatchActivity(intent)
        }
    }

    private fun doLogCat() {
        PermissionManager.checkStoragePermission(activity) { granted ->
            if (granted) {
                // Locale.US keeps the timestamp in ASCII digits whatever the device locale is. The
                // fixed year-to-second order makes the file names sort by time.
                val simpleDate = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                val filename = "wifishortcuts-${simpleDate.format(Date())}.txt"
                val filter = activity.resources.getStringArray(R.array.releaseLogCatFilters)
                val folder = activity.getString(R.string.exportFolderName)
                val writer = LogCatWriter(folder, filename)
                val builder = StringBuilder()

                // The builder gets device info and then every shared preference entry before
                // exportLogCat receives it along with the filter array. The boolean it returns
                // chooses between the saved-to toast and the error toast.
                writer.appendDeviceInfo(builder, "23.28", false, null)
                writer.appendSharedPrefs(builder, AppPreferences.getInstance().all)

                if (writer.exportLogCat(builder, filter, false)) {
                    // The success message shows the folder and file name joined by a slash, not a
                    // full storage path.
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.savedTo, "$folder/$filename"),
                        Toast.LENGTH_SHORT
                    ).show()

                } else {
                    Toast.makeText(
                        activity,
                        R.string.exportError,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    companion object {
        /**
         * One logger shared by all instances, tagged with this class.
         */
        private val LOG: Logger = LoggerManager.logFor(SettingsMenuPlugin::class.java)
    }
}
