package net.melretro.wifishortcuts.settings

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.widget.ListView
import android.widget.TextView
import net.melretro.wifishortcuts.config.APWidgetLargeConfigActivity
import net.melretro.wifishortcuts.config.AbstractConfigActivity
import net.melretro.wifishortcuts.config.StatusWidgetConfigActivity
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.entities.ShortcutWidget
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.providers.APWidgetProvider
import net.melretro.wifishortcuts.providers.StatusWidgetProvider
import net.melretro.wifishortcuts.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetListTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.instance

    // The launcher binds the id to the provider as the manifest declares it; the app stores the widget.
    private fun place(id: Int, provider: Class<out AppWidgetProvider>, configure: Class<out Activity>) {
        val name = ComponentName(app, provider)
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        awm.addInstalledProvider(AppWidgetProviderInfo().apply {
            this.provider = name; this.configure = ComponentName(app, configure); providerInfo = app.packageManager.getReceiverInfo(name, 0) })
        awm.bindAppWidgetId(id, name)
        prefs.saveWidget(id, Widget().apply { appWidgetId = id })
    }

    private fun label(provider: Class<*>) = app.packageManager.getReceiverInfo(ComponentName(app, provider), 0).loadLabel(app.packageManager).toString()

    // Placed widgets are listed by label and kind; a tap opens the widget's configuration
    // without its settings button; the list reloads after.
    @Test
    fun placedWidgetsAreListedAndOpenTheirConfiguration() {
        place(7, APWidgetProvider::class.java, APWidgetLargeConfigActivity::class.java)
        prefs.saveShortcut(7, Shortcut("Home"))
        prefs.saveAlias("Home", "House", false)
        place(8, StatusWidgetProvider::class.java, StatusWidgetConfigActivity::class.java)
        prefs.saveWidget(9, Widget().apply { appWidgetId = 9 }) // its provider is gone
        val list = Robolectric.buildActivity(WidgetListActivity::class.java, WidgetListActivity.createIntent(app, null)).setup().get()
        val listView = list.findViewById<ListView>(R.id.settingsWidgetListView)
        fun rows() = (0 until listView.count).map {
            listView.adapter.getView(it, null, listView).findViewById<TextView>(R.id.ssidTextView).text.toString() }
        assertEquals(setOf("House (Home) [${label(APWidgetProvider::class.java)}]", label(StatusWidgetProvider::class.java)), rows().toSet())

        val row = (0 until listView.count).first { (listView.getItemAtPosition(it) as ShortcutWidget).widget.appWidgetId == 7 }
        listView.performItemClick(null, row, listView.getItemIdAtPosition(row))
        val started = shadowOf(list).nextStartedActivityForResult
        assertEquals(APWidgetLargeConfigActivity::class.java.name, started.intent.component!!.className)
        assertEquals(7, started.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertFalse(started.intent.getBooleanExtra(AbstractConfigActivity.EXTRA_USE_SETTINGS_BUTTON, true))

        prefs.saveAlias("Home", "Cottage", false) // as the configuration saves it
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, started.intent)
        assertEquals("Cottage (Home) [${label(APWidgetProvider::class.java)}]", rows()[row])
    }
}
