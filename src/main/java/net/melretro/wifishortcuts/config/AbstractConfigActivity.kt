/*
 * Runs the shared flow for a widget configuration screen. onCreate marks the result cancelled,
 * then either launches the first-run notice dialog or checks location permissions. The screen is
 * built in resumeOnCreate, which runs on every resume and again once the notice is accepted: it
 * restores the Widget from the saved Bundle or the intent extra, reads the widget id through
 * initEntity, builds the dialog with DialogActivityFacade, and then calls the subclass hooks
 * wireControls and bindViews. onPause writes the widget back so that the next resume rebuilds from
 * the edited state. On Okay, the subclass saves the widget, an update broadcast goes to the
 * widget's provider, and the result carries the widget id.
 */
package net.melretro.wifishortcuts.config

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import net.melretro.core.logging.LoggerManager
import net.melretro.core.setVisible
import net.melretro.wifishortcuts.MainActivityDialog
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Alias
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.help.AbstractHelpActivity
import net.melretro.wifishortcuts.receivers.UpgradeReceiver
import net.melretro.wifishortcuts.services.WidgetIntentService
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.settings.SettingsMenuPlugin
import net.melretro.wifishortcuts.utils.DialogActivityFacade
import net.melretro.wifishortcuts.utils.PermissionManager
import net.melretro.wifishortcuts.utils.findProviderFor
import net.melretro.wifishortcuts.utils.isLocationEnabled
import net.melretro.wifishortcuts.utils.isPermissionOkay
import net.melretro.wifishortcuts.utils.isServiceOkay

/**
 * Abstract base class for widget configuration activities.
 */
abstract class AbstractConfigActivity : Activity() {

    companion object {
        const val EXTRA_WIDGET_DATA = "WIDGET_DATA"
        const val EXTRA_USE_SETTINGS_BUTTON = "USE_SETTINGS_BUTTON"
        private val LOG = LoggerManager.logFor(AbstractConfigActivity::class.java)
        /**
         * Request codes that let onActivityResult tell the notice dialog's result apart from the
         * title help screen's result.
         */
        private const val NOTICE_REQUEST_CODE = 987
        private const val SHOW_HELP_REQUEST_CODE = 988
    }

    /**
     * Holds onCreate's Bundle so that resumeOnCreate can use it later, whether called from
     * onResume or after the notice result; onPause also writes into it when it is non-null.
     */
    private var tempInstanceState: Bundle? = null
    /**
     * Stays 0 until initEntity reads it from the launching intent, and keeps its old value when
     * the intent has no extras.
     */
    protected var appWidgetId: Int = 0
    protected var isNewWidget = true
    protected var widget: Widget = Widget()
    private var useSettingsButton = true
    private lateinit var helpView: ImageView
    protected lateinit var okayButton: Button
    protected lateinit var settingsButton: Button

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that any finish before Okay, including declining the notice, reports cancel
        // to the widget host.
        this.setResult(RESULT_CANCELED)
        tempInstanceState = savedInstanceState
        val context: Context = this
        val isFirstRun = UpgradeReceiver.isFirstRun(context)
        val isShown = AppPreferences.getInstance().hasNoticeBeenShown()
        LOG.i { "onCreate: isFirstRun=$isFirstRun, isGranted=${isPermissionOkay(this)}" }
        // The notice appears only on a first run where it has not yet been shown; its result
        // decides in onActivityResult whether the screen is built or the activity closes.
        if (isFirstRun && !isShown) {
            startActivityForResult(Intent(context, MainActivityDialog::class.java), NOTICE_REQUEST_CODE)
        } else {
            validatePermissions()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            NOTICE_REQUEST_CODE -> {
                if (resultCode == RESULT_OK) {
                    resumeOnCreate(tempInstanceState)
                } else {
                    finish()
                }
            }
            SHOW_HELP_REQUEST_CODE -> {
                // Cancelling out of the title help closes the whole configuration. Any other
                // result only refreshes the help icon, since permissions or location settings may
                // have changed while help was open.
                if (resultCode == RESULT_CANCELED) {
                    finish()
                } else {
                    updateHelpIcon(helpView)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs the save on every pause, so the widget is written into the intent extra, and into
        // the restored Bundle if there is one, that restoreState reads on the next resume.
        onSaveInstanceState(tempInstanceState ?: Bundle())
    }

    override fun onResume() {
        super.onResume()
        resumeOnCreate(tempInstanceState)
    }

    private fun resumeOnCreate(savedInstanceState: Bundle?) {
        restoreState(savedInstanceState)
        // Without a valid widget id there is nothing to configure, so the activity closes and
        // still reports the cancelled result set in onCreate.
        if (!initEntity()) {
            finish()
            return
        }
        // restoreState ran before initEntity and may have stamped the old id, so the id initEntity
        // just read is set on the widget again here.
        widget.appWidgetId = appWidgetId
        useSettingsButton = this.intent
                .getBooleanExtra(EXTRA_USE_SETTINGS_BUTTON, true)

        createContent()
        bindViews()
    }

    protected open fun initEntity(): Boolean {
        // Falls back to the current appWidgetId only when the intent carries no extras at all. If
        // extras exist but lack the key, the result is INVALID_APPWIDGET_ID and resumeOnCreate
        // finishes.
        appWidgetId = this.intent.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                                 AppWidgetManager.INVALID_APPWIDGET_ID) ?: appWidgetId
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return false
        }
        // A widget counts as new when AppPreferences holds no stored entry for this id.
        isNewWidget = AppPreferences.getInstance().loadWidget(appWidgetId) == null
        return true
    }

    private fun createContent() {
        val activity: Activity = this
        val builder = DialogActivityFacade(activity)
                .setTitle(this.title)
                .useHelp { showHelp(true) }
        helpView = builder.titleHelpView
        updateHelpIcon(helpView)
        // Order matters here. wireControls needs the content inflated by setContent, and each
        // button field is captured right after its button is added, so subclasses can use
        // okayButton and settingsButton in bindViews.
        val dialog = builder
                .setContent(getContentViewResId())
                .also { wireControls(it.content) }
                .useOkay { onOkay() }
                .also { okayButton = it.positiveButton }
                .useCancel { onCancel() }
                .setNeutralButton(R.string.settingsButton) {}
                .also { settingsButton = it.neutralButton }
        settingsButton.setVisible(useSettingsButton)
        val blockedAlias = getAliasToDisable()
        // Hooks the settings menu onto the neutral button, passing the SSID of the subclass's
        // alias (null if there is none) together with the widget id.
        SettingsMenuPlugin(activity, dialog.neutralButton, blockedAlias?.ssid, appWidgetId) { true }
    }

    private fun updateHelpIcon(helpView: ImageView) {
        val context: Context = this
        // The plain help icon shows only when the permission, location and service checks all
        // pass; otherwise an animated warning icon is started on the help button.
        if (isPermissionOkay(context) && isLocationEnabled(context) && isServiceOkay(context)) {
            helpView.setImageResource(R.drawable.ic_help_outline_accent_24dp)
        } else {
            helpView.setImageResource(R.drawable.ic_check_exclaim_animator)
            val drawable = helpView.drawable as Animatable
            drawable.start()
        }
    }

    protected abstract fun getAliasToDisable(): Alias?

    @LayoutRes
    protected abstract fun getContentViewResId(): Int
    protected abstract fun wireControls(content: View)
    protected abstract fun bindViews()

    @CallSuper
    protected open fun restoreState(b: Bundle?) {
        // State comes from the Bundle, or else from the intent extra, both written in
        // onSaveInstanceState.
        val widgetData = b?.getString(EXTRA_WIDGET_DATA) ?: this.intent.getStringExtra(EXTRA_WIDGET_DATA)
        if (widgetData != null) {
            widget = Widget.parse(widgetData)
            widget.appWidgetId = appWidgetId
        }
    }

    @CallSuper
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored in the Bundle, so it survives the process, and on the activity's own intent so it
        // survives the pause/resume round trip within this instance.
        outState.putString(EXTRA_WIDGET_DATA, widget.toParsableString())
        this.intent.putExtra(EXTRA_WIDGET_DATA, widget.toParsableString())
    }

    protected abstract fun showInitialHelp(): Boolean
    protected abstract fun getHelpIntent(fromTitle: Boolean): Intent
    /**
     * Help opened from the title is started for a result, so its return can close or refresh this
     * screen. Help shown after Okay is started plainly because this activity finishes right away.
     */
    protected fun showHelp(fromTitle: Boolean) {
        val intent = getHelpIntent(fromTitle)
        intent.putExtra(AbstractHelpActivity.FROM_TITLE_EXTRA, fromTitle)
        if (fromTitle) {
            startActivityForResult(intent,
                                   SHOW_HELP_REQUEST_CODE)
        } else {
            startActivity(intent)
        }
    }

    @CallSuper
    protected open fun onCancel() {
        this.setResult(RESULT_CANCELED)
        finish()
    }

    @CallSuper
    protected open fun onOkay() {
        // The subclass saves first, then the provider for this id is asked to update, and the id
        // is returned with RESULT_OK as the app widget host expects from a configuration activity.
        saveWidget()
        broadcastWidgetUpdate(appWidgetId)
        val data = Intent()
        data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        this.setResult(RESULT_OK, data)
        if (showInitialHelp()) {
            showHelp(false)
        }
        WidgetIntentService.notifyStateRequest(this, this)
        finish()
    }

    protected abstract fun saveWidget()

    private fun broadcastWidgetUpdate(appWidgetId: Int) {
        // Sends the broadcast explicitly to the provider component found for this id, using
        // ACTION_APPWIDGET_UPDATE with a one-element id array, so only this widget is refreshed.
        val provider = findProviderFor(appWidgetId)
        val intent = Intent()
        intent.component = provider
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        this.sendBroadcast(intent)
    }

    private fun validatePermissions() {
        PermissionManager.checkAllLocationPermissions(this)
    }

}
