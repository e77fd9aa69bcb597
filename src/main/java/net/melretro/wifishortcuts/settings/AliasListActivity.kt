package net.melretro.wifishortcuts.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import net.melretro.core.logging.LoggerManager
import net.melretro.core.setGone
import net.melretro.core.showToast
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.config.AccessPointAdapter
import net.melretro.wifishortcuts.entities.Alias
import net.melretro.wifishortcuts.services.WidgetIntentService
import net.melretro.wifishortcuts.utils.DialogActivityFacade

/**
 * Shows every [Alias] in a list, or an empty view if there are none, with a
 * button to add a new alias.
 */
class AliasListActivity : Activity() {

    private lateinit var aliasAdapter: AliasAdapter
    private lateinit var aliasEmptyListView: View
    private lateinit var aliasListView: ListView
    private lateinit var aliasAddButton: View

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LOG.i { "onCreate" }
        this.createContent()
    }

    override fun finish() {
        // Every exit through finish, including the Done button, asks WidgetIntentService for a
        // state update before the activity closes.
        WidgetIntentService.notifyStateRequest(this, this)
        super.finish()
    }

    private fun createContent() {
        val facade = DialogActivityFacade(this)
                .setTitle(R.string.settingsAliasTitle)
                .setContent(R.layout.layout_alias_list)
        // Must run before bindViews, which reads the lateinit views and would otherwise throw
        // UninitializedPropertyAccessException.
        wireControls(facade.content)
        bindViews()
        facade.setPositiveButton(R.string.doneButton) { finish() }
    }

    private fun wireControls(parent: View) {
        aliasEmptyListView = parent.findViewById(R.id.settingsAliasListEmptyTextView)
        aliasListView = parent.findViewById(R.id.settingsAliasListView)
        aliasAddButton = parent.findViewById(R.id.settingsAddAliasFAB)

        aliasAddButton.setOnClickListener { onAddAlias() }
    }

    private fun bindViews() {
        // toMutableList gives a new list, so sorting it leaves the stored aliases untouched.
        val aliases = AppPreferences.getInstance().allAliases.toMutableList()
        if(aliases.size == 0) {
            aliasListView.visibility = View.GONE
            aliasEmptyListView.visibility = View.VISIBLE
        }
        else {
            aliases.sort()
            aliasListView.visibility = View.VISIBLE
            aliasEmptyListView.visibility = View.GONE
            // The adapter and click listener are set only when aliases exist, so a click always
            // finds aliasAdapter initialised.
            aliasAdapter = AliasAdapter(
                this@AliasListActivity,
                aliases,
                intent.getStringExtra(EXTRA_LOCK_SSID)
            )
            aliasListView.adapter = aliasAdapter
            aliasListView.setOnItemClickListener { parent, view, position, id ->
                val alias = aliasAdapter.getItem(position)
                if(alias != null) {
                    onEditAlias(alias)
                }
            }
        }

        // adding is only possible while some access point has no label of its own
        val isAddPossible = AccessPointAdapter(this@AliasListActivity, { it.ssid == it.label })
                .count > 0
        aliasAddButton.setGone(!isAddPossible)
    }

    private fun onEditAlias(alias: Alias) {
        LOG.i { "onEditAlias" }
        startActivityForResult(
            AliasEditActivity.createEditIntent(this, alias),
            REQUEST_EDIT_ALIAS
        )
    }

    private fun onAddAlias() {
        LOG.i { "onAddAlias" }
        startActivityForResult(
            AliasEditActivity.createAddIntent(this),
            REQUEST_EDIT_ALIAS
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results of other requests go to the base class unchanged.
        if (requestCode != REQUEST_EDIT_ALIAS) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // Cancel leaves the list as it is, without rebinding.
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }

        // RESULT_REMOVE takes the removal path, reading the alias from EXTRA_ORIG_ALIAS, not
        // EXTRA_EDITED_ALIAS.
        if (resultCode == AliasEditActivity.RESULT_REMOVE) {
            // remove alias
            val aliasOrigString = data!!.getStringExtra(AliasEditActivity.EXTRA_ORIG_ALIAS)
            val aliasOrig = Alias.fromDelimitedString(aliasOrigString!!)
            LOG.i { "onActivityResult: remove '${aliasOrig.ssid}'" }
            AppPreferences.getInstance().removeAlias(aliasOrig)
            // Rebinding also recomputes whether the add button is shown.
            bindViews()
            return
        }

        // Any other result code is treated as a save, and both data and the extra must be present
        // or !! throws.
        val aliasEditedString = data!!.getStringExtra(AliasEditActivity.EXTRA_EDITED_ALIAS)
        val aliasEdited = Alias.fromDelimitedString(aliasEditedString!!)
        // save alias
        val changed = AppPreferences.getInstance().saveAlias(aliasEdited, true)
        LOG.i { "onActivityResult: save '${aliasEdited.ssid}'" }
        // If saveAlias returns false, the settingsAliasRemoved toast is shown, and the list is
        // rebound either way.
        if (!changed) {
            showToast(R.string.settingsAliasRemoved)
        }
        bindViews()
    }

    companion object {

        /**
         * The key of the String extra that holds the SSID passed on to the alias list adapter
         */
        const val EXTRA_LOCK_SSID = "LOCK_SSID"

        /**
         * Used for the startActivityForResult request code
         */
        private const val REQUEST_EDIT_ALIAS = 1

        private val LOG = LoggerManager.logFor(AliasListActivity::class.java)

        /**
         * Returns an intent that can be used to start this Activity.
         *
         * @param context The Android Context
         * @param lockSSID The SSID passed on to the alias list adapter, may be null
         * @return an appropriate intent that can be passed to startActivity / startActivityForResult
         */
        fun createIntent(context: Context, lockSSID: String?): Intent {
            val intent = Intent(context, AliasListActivity::class.java)
            // lockSSID may be null, and then getStringExtra also returns null.
            intent.putExtra(EXTRA_LOCK_SSID, lockSSID)
            return intent
        }
    }

}
