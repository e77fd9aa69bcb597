/*
 * Robolectric tests of the help screens. The first test covers the settings help list and what
 * each of its topics starts. The second covers a help screen opened on its own, whose button saves
 * the do-not-show-again flag. The third covers a list widget configure screen whose title icon
 * opens the same help for a result, where OK saves nothing. Bubble text is read back from the
 * latest popup window, and the flag is checked through the same AppPreferences instance the help
 * button writes to.
 */
package net.melretro.wifishortcuts.help

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.daasuu.bl.BubbleLayout
import net.melretro.wifishortcuts.MainActivity
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.config.ListWidgetConfigActivity
import net.melretro.wifishortcuts.services.MonitorService
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.settings.HelpListActivity
import net.melretro.wifishortcuts.settings.WidgetListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences.getInstance()

    /**
     * Reads the text of the bubble a tapped label opens. The latest popup's content view is a
     * BubbleLayout whose first child holds the text, and the casts fail if no bubble was shown.
     */
    private fun bubbleText() = ((shadowOf(app).latestPopupWindow.contentView as BubbleLayout).getChildAt(0) as TextView).text.toString()

    // Each topic of the list opens what it names; each help screen shows its content.
    @Test
    fun helpListOpensEveryTopic() {
        val list = Robolectric.buildActivity(HelpListActivity::class.java).setup().get()
        val view = list.findViewById<ListView>(R.id.settingsHelpListView)
        // Clicks every row in turn and takes the activity that each click started, so opened holds
        // one intent per row, in list order.
        val opened = (0 until view.adapter.count).map { view.performItemClick(null, it, 0); shadowOf(list).nextStartedActivity }
        // Eleven rows are expected. The first opens an ACTION_VIEW intent, the next three carry
        // MainActivity actions, and the last seven have no action, only a component naming their
        // help screen.
        assertEquals(listOf(Intent.ACTION_VIEW, MainActivity.ACTION_PERMISSIONS_HELP, MainActivity.ACTION_WIFI_OFF_FIRST_NOTICE,
            MainActivity.ACTION_SMART_NETWORK_SWITCH_NOTICE) + List(7) { null }, opened.map { it.action })
        assertTrue(opened.subList(1, 4).all { it.component!!.className == MainActivity::class.java.name })
        // For the seven help screens i counts from zero, so the list row that names each one is at
        // position i + 4.
        opened.drop(4).forEachIndexed { i, intent ->
            val help = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            val topic = (view.adapter.getView(i + 4, null, view) as TextView).text.toString()
            assertEquals(topic, help.findViewById<TextView>(R.id.dialogTitleTitleTextView).text.toString())
            assertTrue(help.findViewById<TextView>(R.id.helpCopyright).text.contains("23.28"))
            // Each help screen must fill in these status rows.
            for (row in intArrayOf(R.id.infoLocationGrantedTextView, R.id.infoLocationEnabledTextView, R.id.serviceRunningTextView))
                assertTrue(help.findViewById<TextView>(row).text.isNotEmpty())
        }
    }

    // A help screen opened on its own offers "do not show again", which is saved.
    @Test
    fun doNotShowAgainIsSaved() {
        // Built with no intent, as when a help screen shows by itself rather than at a caller's
        // request; in this case its button offers do-not-show-again.
        val help = Robolectric.buildActivity(ListWidgetHelpActivity::class.java).setup().get()
        val button = help.findViewById<Button>(R.id.positiveButton)
        assertEquals(app.getString(R.string.configDoNotShowAgain), button.text.toString())
        button.performClick()
        // The click must store false as the show-help flag for the list widget help.
        assertFalse(prefs.loadShowHelpFor(ListWidgetHelpActivity.SHOW_HELP_LIST_PREF_NAME))
        assertEquals(Activity.RESULT_OK, shadowOf(help).resultCode)
    }

    // From a configure screen: labels show bubbles; the title's help opens with OK and saves nothing.
    @Test
    fun configureScreenOpensHelpFromItsTitleAndShowsBubbles() {
        // Sets up state before the configure screen opens. Coarse and background location are
        // granted, the notice is marked as shown, and the ActivityManager shadow lists
        // MonitorService among the running services.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        prefs.saveNoticeShown(true)
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, MonitorService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        // Widget id 5 must arrive at the widget list below; the check's default of 0 could not
        // match it by accident.
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)
        val config = Robolectric.buildActivity(ListWidgetConfigActivity::class.java, intent).setup().get()
        config.findViewById<TextView>(R.id.themeSpinnerLabel).performClick()
        assertEquals(app.getString(R.string.themeSpinnerHelp), bubbleText())
        // Its settings menu hands the widget on to the widget list.
        config.findViewById<View>(R.id.neutralButton).performClick()
        // The neutral button opens a popup menu, and performing mainMenuWidgets on the latest one
        // acts as choosing that entry.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.mainMenuWidgets, 0)
        assertEquals(5, shadowOf(config).nextStartedActivity.getIntExtra(WidgetListActivity.EXTRA_LOCK_WIDGET_ID, 0))

        config.findViewById<View>(R.id.dialogTitleHelpImageView).performClick()
        // Taken as a start for result, so the same intent can be handed back through receiveResult
        // below.
        val started = shadowOf(config).nextStartedActivityForResult
        // Built from the caller's intent, the help screen shows OK in place of do-not-show-again,
        // as checked next.
        val help = Robolectric.buildActivity(ListWidgetHelpActivity::class.java, started.intent).setup().get()
        help.findViewById<TextView>(R.id.serviceRunningTextView).performClick()
        assertEquals(app.getString(R.string.statusServiceMustRun), bubbleText())
        val ok = help.findViewById<Button>(R.id.positiveButton)
        assertEquals(app.getString(android.R.string.ok), ok.text.toString())
        ok.performClick()
        // OK leaves the flag unchanged, still true here, unlike the button in
        // doNotShowAgainIsSaved.
        assertTrue(prefs.loadShowHelpFor(ListWidgetHelpActivity.SHOW_HELP_LIST_PREF_NAME))
        // Feeding the help's RESULT_OK back to the configure screen must leave it open.
        shadowOf(config).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertFalse(config.isFinishing)
    }
}
