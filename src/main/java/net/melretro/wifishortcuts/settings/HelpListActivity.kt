/*
 * Shows a dialog-styled screen that lists help topics and opens the chosen topic's screen when an
 * entry is tapped. createContent builds the dialog, then wireControls looks up the list view and
 * bindViews attaches the adapter and click handler. The adapter reads the shared companion
 * helpList, so list positions map straight to entries. Each entry makes its own Intent: HelpItem
 * builds one for an activity class with an optional action and extras, and HelpIntent hands back
 * an Intent it was given.
 */
package net.melretro.wifishortcuts.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView

import net.melretro.core.logging.Logger
import net.melretro.core.logging.LoggerManager
import net.melretro.widgets.SimpleListAdapter
import net.melretro.wifishortcuts.MainActivity
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.help.APWidgetLargeHelpActivity
import net.melretro.wifishortcuts.help.APWidgetSimpleHelpActivity
import net.melretro.wifishortcuts.help.APWidgetSmall1HelpActivity
import net.melretro.wifishortcuts.help.APWidgetSmall2HelpActivity
import net.melretro.wifishortcuts.help.ListWidgetHelpActivity
import net.melretro.wifishortcuts.help.ShortcutHelpActivity
import net.melretro.wifishortcuts.help.StatusWidgetHelpActivity
import net.melretro.wifishortcuts.utils.DialogActivityFacade

/**
 * List of help listings
 */
class HelpListActivity : Activity() {
    /**
     * Lazy, so the adapter is first built when bindViews assigns it, and it uses the shared
     * helpList.
     */
    private val helpAdapter by lazy { HelpAdapter() }

    /**
     * Set by wireControls; bindViews reads it, so wireControls must run first.
     */
    private lateinit var helpListView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LOG.i { "onCreate" }

        createContent()
    }

    private fun createContent() {
        DialogActivityFacade(this)
            .setTitle(R.string.settingsHelpTitle)
            .setContent(R.layout.layout_help_list)
            .also {
                // Runs after setContent, so the content view exists and the list view can be found
                // in it.
                wireControls(it.content)
                bindViews()
            }

            .setPositiveButton(R.string.doneButton) {
                // The Done button only closes this screen.
                finish()
            }
    }

    private fun wireControls(parent: View) {
        helpListView = parent.findViewById(R.id.settingsHelpListView)
    }

    private fun bindViews() {
        helpListView.apply {
            adapter = helpAdapter
            // The position from the click indexes into the adapter, which wraps helpList, so entry
            // order decides which help opens.
            this.setOnItemClickListener { parent, view, position, id ->
                val listing = helpAdapter.getItem(position)
                // A null item starts nothing.
                listing?.let {
                    // Any exception from startActivity is dropped, for example
                    // ActivityNotFoundException. The list stays open and no error is shown.
                    runCatching {
                        startActivity(listing.createIntent(this@HelpListActivity))
                    }
                }
            }
        }
    }

    inner class HelpAdapter :
            SimpleListAdapter<HelpListing>(
                this@HelpListActivity,
                R.layout.list_item_simple,
                helpList
            ) {

        override fun bindItem(view: View, position: Int, item: HelpListing) {
            // Each row shows only the entry's title string.
            view.findViewById<TextView>(android.R.id.text1).setText(getText(item.textResId))
        }

    }

    companion object {
        private val LOG: Logger = LoggerManager.logFor(HelpListActivity::class.java)

        /**
         * Builds the explicit Intent other screens use to open this list.
         */
        fun createIntent(context: Context) = Intent(context, HelpListActivity::class.java)

        /**
         * Built once per process and shared by every instance. Display order follows this list, so
         * the first row plays the demonstration and rows 2 to 4 open MainActivity with different
         * actions.
         */
        internal val helpList: ArrayList<HelpListing> = arrayListOf(
            HelpIntent(R.string.demonstration, MainActivity.createVideoIntent()),
            HelpItem(
                R.string.permAboutTitle,
                MainActivity::class.java,
                MainActivity.ACTION_PERMISSIONS_HELP
            ),
            HelpItem(
                R.string.shortcutsCannotConnect,
                MainActivity::class.java,
                MainActivity.ACTION_WIFI_OFF_FIRST_NOTICE
            ),
            HelpItem(
                R.string.smartNetworkSwitch,
                MainActivity::class.java,
                MainActivity.ACTION_SMART_NETWORK_SWITCH_NOTICE
            ),
            HelpItem(R.string.apWidgetLargeHelpAppName, APWidgetLargeHelpActivity::class.java),
            HelpItem(R.string.apWidgetSmall1HelpAppName, APWidgetSmall1HelpActivity::class.java),
            HelpItem(R.string.apWidgetSmall2HelpAppName, APWidgetSmall2HelpActivity::class.java),
            HelpItem(
                R.string.apWidgetSimpleHelpAppName,
                APWidgetSimpleHelpActivity::class.java
            ),
            HelpItem(R.string.shortcutHelpAppName, ShortcutHelpActivity::class.java),
            HelpItem(R.string.statusWidgetHelpAppName, StatusWidgetHelpActivity::class.java),
            HelpItem(R.string.listWidgetHelpAppName, ListWidgetHelpActivity::class.java),
        )

        /**
         * textResId supplies the row title, and createIntent supplies what a tap launches.
         */
        abstract class HelpListing(val textResId: Int) {
            abstract fun createIntent(context: Context): Intent
        }

        class HelpItem(
            textResId: Int,
            val activity: Class<*>,
            val action: String? = null,
            private val extras: Bundle? = null
        ) : HelpListing(textResId) {

            /**
             * A null action leaves the Intent without one, and extras are copied only when
             * present. A new Intent is built on every tap.
             */
            override fun createIntent(context: Context): Intent {
                return Intent(context, activity).apply {
                    action = this@HelpItem.action
                    this@HelpItem.extras?.let {
                        putExtras(it)
                    }
                }
            }
        }

        class HelpIntent(
            textResId: Int,
            private val intent: Intent
        ) : HelpListing(textResId) {
            /**
             * Returns the same Intent object on every call and ignores context. That object was
             * built once, when the companion was initialized.
             */
            override fun createIntent(context: Context): Intent {
                return intent
            }
        }
    }
}
