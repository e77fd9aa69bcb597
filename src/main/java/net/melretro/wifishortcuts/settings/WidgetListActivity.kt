/*
 * Dialog-styled screen that lists saved widgets whose provider still resolves to a config intent,
 * each paired with its stored shortcut. Tapping a row opens that widget's config activity. Any
 * result other than a cancel rebuilds the list. Callers launch it through createIntent, naming the
 * widget to lock out. onCreate reads that id before createContent because the adapter built in
 * bindViews needs it.
 */
package net.melretro.wifishortcuts.settings

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import net.melretro.core.gone
import net.melretro.core.visible
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.config.AbstractConfigActivity
import net.melretro.wifishortcuts.entities.ShortcutWidget
import net.melretro.wifishortcuts.utils.DialogActivityFacade
import net.melretro.wifishortcuts.utils.createConfigIntent

class WidgetListActivity : Activity() {

	private lateinit var widgetListView: ListView
	private lateinit var widgetEmptyListView: View

	private var lockWidgetId: Int? = null
	private lateinit var widgetAdapter: WidgetAdapter

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		LOG.i { "onCreate" }

		// A missing extra reads as INVALID_APPWIDGET_ID, which matches no real widget, so no row is
		// locked.
		lockWidgetId = intent.getIntExtra(EXTRA_LOCK_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

		createContent()
	}

	private fun createContent() {
		val facade = DialogActivityFacade(this)
			.setTitle(R.string.settingsWidgetListTitle)
			.setContent(R.layout.layout_widget_list)
		// wireControls must run before bindViews, which reads the lateinit views; the other order
		// throws UninitializedPropertyAccessException.
		wireControls(facade.content)
		bindViews()
		facade.setPositiveButton(R.string.doneButton) {
			finish()
		}
	}

	private fun wireControls(parent: View) {
		widgetEmptyListView = parent.findViewById(R.id.settingsWidgetListEmptyTextView)
		widgetListView = parent.findViewById(R.id.settingsWidgetListView)
	}

	/**
	 * Builds a fresh adapter on each call, replacing the previous one. It runs once at creation
	 * and again after every non-cancelled config result.
	 */
	private fun bindViews() {

		// Widgets whose provider can no longer be found are skipped
		val itemList = AppPreferences.getInstance().loadAllWidgets()
			.filter { widget ->
				widget.createConfigIntent(this) != null || run {
					// The run block logs and then yields false, so filter drops this widget.
					LOG.w { "bindViews: PROVIDER NOT FOUND for appWidgetId ${widget.appWidgetId}" }
					false
				}
			}
			.map { widget ->
				ShortcutWidget(AppPreferences.getInstance().loadShortcut(widget.appWidgetId), widget)
			}

		// Exactly one of the list and the empty-state text is visible.
		widgetListView.gone = itemList.isEmpty()
		widgetEmptyListView.visible = itemList.isEmpty()
		widgetAdapter = WidgetAdapter(this, itemList, lockWidgetId)
		widgetListView.adapter = widgetAdapter
		widgetListView.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
			val item = widgetAdapter.getItem(i)
			if (item != null) {
				onWidgetClick(item)
			}
		}
	}

	private fun onWidgetClick(item: ShortcutWidget) {
		LOG.i { "onWidgetClick: appWidgetId=${item.widget.appWidgetId}" }
		val intent = item.createConfigIntent(this)
		intent?.putExtra(AbstractConfigActivity.EXTRA_USE_SETTINGS_BUTTON, false)
		// A null intent means there is no config activity to open, so the click does nothing.
		if (intent != null) {
			startActivityForResult(intent, REQUEST_WIDGET_CONFIG)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode != REQUEST_WIDGET_CONFIG) {
			super.onActivityResult(requestCode, resultCode, data)
			return
		}

		// Any other code, including RESULT_OK, triggers a reload so edited labels show up.
		if (resultCode == Activity.RESULT_CANCELED) {
			return  // nothing was changed
		}
		bindViews()
	}

	companion object {
		private val LOG = LoggerManager.logFor<WidgetListActivity>()

		/**
		 * Tags the config launch so onActivityResult can tell its result apart from others.
		 */
		private const val REQUEST_WIDGET_CONFIG = 11
		const val EXTRA_LOCK_WIDGET_ID = "LOCK_WIDGET"

		/**
		 * Builds the intent other screens use to open this list with one widget locked.
		 */
		fun createIntent(context: Context, lockWidgetId: Int?): Intent {
			val intent = Intent(context, WidgetListActivity::class.java)
			// A null id is stored as INVALID_APPWIDGET_ID to match the default that onCreate reads.
			intent.putExtra(EXTRA_LOCK_WIDGET_ID, lockWidgetId ?: AppWidgetManager.INVALID_APPWIDGET_ID)
			return intent
		}
	}

}
