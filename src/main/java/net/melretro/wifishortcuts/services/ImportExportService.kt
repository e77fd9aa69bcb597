/*
 * Exports and imports the app's stored settings as one JSON file on external storage, as queued
 * background work. A caller puts EXPORT_PREFS or IMPORT_PREFS in an Intent's action and passes the
 * Intent to enqueueWork, and onHandleWork then dispatches on that action. Export gathers custom
 * colors, alias labels, widget and shortcut pairs and tasks into an ExportContainer and serializes
 * it. Import reads the same file back and merges it into AppPreferences and TaskManager. Both
 * paths check storage permission first, and every message reaches the user as a toast posted to
 * the main thread.
 */
package net.melretro.wifishortcuts.services

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.widget.Toast
import androidx.core.app.JobIntentService
import com.google.gson.GsonBuilder
import java.io.IOException
import net.melretro.core.JsonSerializer
import net.melretro.core.StorageUtils
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.ExportContainer
import net.melretro.wifishortcuts.entities.ShortcutWidget
import net.melretro.wifishortcuts.jobs.TaskManager
import net.melretro.wifishortcuts.legacy.Utils
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.PermissionManager

class ImportExportService : JobIntentService() {

    override fun onHandleWork(request: Intent) {
        val action = request.action
        LOG.i { "onHandleWork: action=$action" }
        // An action other than the two constants does no work, but the toast extra below is still
        // read and shown.
        when (action) {
            EXPORT_PREFS -> handleExport()
            IMPORT_PREFS -> handleImport()
        }
        // This optional message is posted after the export or import finishes, so its toast comes
        // after any toast those steps posted.
        val msg = request.getStringExtra(EXTRA_TOAST_MSG)
        if (!Utils.isNullOrEmpty(msg)) {
            showToast(msg)
        }
    }

    private fun handleExport() {
        if (!PermissionManager.isStoragePermissionGranted(this)) {
            val msg = getString(R.string.exportErrorPermission)
            showToast(msg)
            return
        }
        // Import builds its path from these same two strings, so it reads the file that export
        // writes.
        val folderName = getString(R.string.exportFolderName)
        val filename = getString(R.string.exportFilename)
        val file = StorageUtils.getExternalStorageFile(folderName, filename)
        val prefs = AppPreferences.instance
        val container = ExportContainer()
        container.colors.addAll(prefs.loadCustomColors())
        container.aliases.putAll(prefs.allAliasLabels)

        val shortcutWidgets = container.shortcutWidgets
        for (widgetId in prefs.allWidgetIds) {
            val widget = prefs.loadWidget(widgetId)
            val shortcut = prefs.loadShortcut(widgetId)
            // Widget ids with no stored widget are left out of the export, while a null shortcut
            // is kept in the pair as it is.
            widget?.let {
                val shortcutWidget = ShortcutWidget(shortcut, it)
                shortcutWidgets[widgetId] = shortcutWidget
            }
        }

        val taskMgr = TaskManager.getInstance()
        container.tasks.putAll(taskMgr.tasksByName())
        val serializer = JsonSerializer<ExportContainer>(
            ExportContainer::class.java,
            true,
            GsonBuilder())
        // The tasks need TaskManager's adapter factory to be serialized, and handleImport
        // registers the same factory to read them back. It has to be registered before
        // putToString.
        serializer.builder.registerTypeAdapterFactory(taskMgr.getJsonTypeAdapterFactory())
        val exportString = serializer.putToString(container)
        // The folder is created outside the try, so only an IOException from the write turns into
        // the error toast.
        StorageUtils.ensureFolder(file.parent)
        try {
            StorageUtils.writeToFile(file, exportString, false)
            val msg = getString(R.string.savedTo, file.absolutePath)
            showToast(msg)
        } catch (e: IOException) {
            e.printStackTrace()
            val msg = getString(R.string.exportError)
            showToast(msg)
        }
    }

    private fun handleImport() {
        if (!PermissionManager.isStoragePermissionGranted(this)) {
            val msg = getString(R.string.importErrorPermission)
            showToast(msg)
            return
        }
        val folderName = getString(R.string.exportFolderName)
        val filename = getString(R.string.exportFilename)
        val file = StorageUtils.getExternalStorageFile(folderName, filename)
        // A missing or unreadable file and a broken one give the error toast. The success toast is
        // shown only after processImport returns.
        try {
            val exportString = StorageUtils.readFromFile(file)
            val taskMgr = TaskManager.getInstance()
            val serializer = JsonSerializer<ExportContainer>(
                ExportContainer::class.java,
                false,
                GsonBuilder())
            serializer.builder.registerTypeAdapterFactory(taskMgr.getJsonTypeAdapterFactory())
            val container =
                serializer.getFromString(exportString)

            processImport(container)
            val msg = getString(R.string.importOkay)
            showToast(msg)
        } catch (e: Exception) {
            e.printStackTrace()
            val msg = getString(R.string.importError)
            showToast(msg)
        }
    }

    /**
     * Merges rather than replaces: colors are appended only when not already stored, and aliases
     * are saved over existing ones. A widget is overwritten only when one with the same id already
     * exists and has the same type. A shortcut is overwritten only when one is already stored for
     * that id, and ids with no local widget are skipped entirely.
     */
    private fun processImport(container: ExportContainer) {
        val prefs = AppPreferences.instance
        val customColors = prefs.loadCustomColors()
        container.colors.forEach { color ->
            if (!customColors.contains(color)) {
                customColors.add(color)
            }
        }
        prefs.saveCustomColors(customColors)

        container.aliases.forEach { (wifiId, alias) ->
            prefs.saveAlias(wifiId, alias, false)
        }

        container.shortcutWidgets.forEach { (wid, shortcutWidget) ->
            prefs.loadWidget(wid)?.let {
                if (shortcutWidget.widget.type == it.type) {
                    prefs.saveWidget(wid, shortcutWidget.widget)
                }
                val shortcut = shortcutWidget.shortcut
                if (shortcut != null && prefs.loadShortcut(wid) != null) {
                    prefs.saveShortcut(wid, shortcut)
                }
            }
        }
        val taskMgr = TaskManager.getInstance()
        // Every imported task is saved, but it is scheduled only when shouldScheduleJob returns
        // true for it.
        container.tasks.forEach { (tid, taskEntity) ->
            taskMgr.saveTask(taskEntity)
            if (taskMgr.shouldScheduleJob(taskEntity)) {
                taskMgr.scheduleTask(taskEntity)
            }
        }
        // Runs only after every store above has been written.
        WidgetIntentService.notifyStateRequest(this, this)
    }

    private fun showToast(msg: String) {
        // onHandleWork runs on a worker thread, so the toast is posted to the main looper instead
        // of being shown directly.
        Handler(mainLooper).post {
            Toast.makeText(this@ImportExportService, msg, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private val LOG = LoggerManager.logFor(ImportExportService::class.java)
        /**
         * JobIntentService expects every enqueueWork call for this service to use the same job id.
         */
        private const val JOB_ID = 1020
        const val EXTRA_TOAST_MSG = "EXTRA_TOAST_MSG"
        const val IMPORT_PREFS = "IMPORT_PREFS"
        const val EXPORT_PREFS = "EXPORT_PREFS"

        @JvmStatic
        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(
                context,
                ImportExportService::class.java,
                JOB_ID,
                work
            )
        }
    }
}
