package net.melretro.wifishortcuts.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Spinner
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.config.AccessPointPlugin
import net.melretro.wifishortcuts.entities.AccessPoint
import net.melretro.wifishortcuts.entities.Alias
import net.melretro.wifishortcuts.entities.OnAliasChangedListener
import net.melretro.wifishortcuts.utils.DialogActivityFacade

/**
 * Activity for editing an Alias.
 * Can either be used to edit an existing or create a new Alias.
 *
 * When finished, the activity result will return the edited alias
 * using extra [EXTRA_EDITED_ALIAS]
 */
class AliasEditActivity : Activity() {
    private var oldAlias: Alias? = null
    private lateinit var editedAlias: Alias
    private lateinit var okayButton: Button
    private lateinit var accessPointPlugin: AccessPointPlugin

    private val isAddMode: Boolean
        get() = oldAlias == null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // set result default (if back pressed)
        setResult(Activity.RESULT_CANCELED)

        // store the given config for later editing
         intent.getStringExtra(EXTRA_ORIG_ALIAS)?.let {
            // Parsed separately from editedAlias, so changes to editedAlias leave oldAlias as
            // given.
            oldAlias = Alias.fromDelimitedString(it)
            editedAlias = Alias.fromDelimitedString(it)
        } ?: run { editedAlias = Alias() }  // use a clean config, if none was given

        // read editedSSID from saved instance state
        restoreInstanceState(savedInstanceState)

        // Runs after the restore, so the logged alias includes restored edits. isAddMode depends
        // only on oldAlias, so restoring state never changes the mode.
        LOG.i { "onCreate: ${if (isAddMode) "new" else editedAlias.toString()}" }

        // create UI based on intent extras
        createContent()
    }


    // ----------------- UI ---------------

    private fun createContent() {
        DialogActivityFacade(this)
            .setTitle(if (isAddMode)
                R.string.settingsAliasAdd
            else
                R.string.settingsAliasEdit
            )
            .setContent(R.layout.layout_alias_edit).withContent { wireControls(it) }
            .useCancel { onCancel() }
            .useOkay { onOkay() }
            .apply {
                okayButton = positiveButton
                if (!isAddMode) setNeutralButton(
                    R.string.settingsAliasDelete
                ) { onRemove() }
            }

        // Relies on wireControls having set the lateinit accessPointPlugin.
        bindViews()
    }

    private fun wireControls(parent: View) {
        // In add mode, only access points whose ssid equals their label are offered.
        val filter = if (isAddMode)
            { point: AccessPoint -> point.ssid == point.label }
        else
            { _: AccessPoint -> true }

        // lock ssid spinner if not adding
        parent.findViewById<Spinner>(R.id.ssidSpinner)?.isEnabled = isAddMode

        val listener = object: OnAliasChangedListener {
            override fun onAliasChanged(alias: Alias, index: Int, isCustomLabel: Boolean) { enableOkay() }
        }
        accessPointPlugin = AccessPointPlugin(parent, editedAlias, filter, listener)
    }

    private fun bindViews() {
        // update views with current config data
        accessPointPlugin.bindViews()
    }

    private fun onRemove() {
        LOG.i { "onRemove: ${editedAlias}" }
        // The returned intent is the incoming one, so it carries EXTRA_ORIG_ALIAS but no edited
        // alias.
        setResult(RESULT_REMOVE, intent)
        finish()
    }

    private fun onCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun enableOkay() {
        // Rechecked on every alias change, so OK follows the current validity.
        okayButton.isEnabled = editedAlias.isValid()
    }

    private fun onOkay() {
        LOG.i { "onOkay: $editedAlias" }
        // The incoming intent is reused, so in edit mode EXTRA_ORIG_ALIAS is returned alongside
        // the edited alias.
        intent.putExtra(EXTRA_EDITED_ALIAS, editedAlias.toDelimitedString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    // ----------------- State ---------------

    // stores the currently edited alias string to instance state
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps unsaved edits across recreation; restoreInstanceState reads them back under the
        // same key.
        outState.putString(EXTRA_EDITED_ALIAS, editedAlias.toDelimitedString())
    }

    // loads the currently edited alias string from instance state
    private fun restoreInstanceState(inState: Bundle?) {
        // With no bundle or no saved string, returns early and keeps the alias taken from the
        // intent.
        editedAlias = inState?.getString(EXTRA_EDITED_ALIAS)?.let {
            Alias.fromDelimitedString(it)
        } ?: return
    }


    companion object {

        // +++++++++++++++++ EXTRAS of incoming intent +++++++++++++++++

        /** Optional intent extra for providing an existing alias that will be edited */
        const val EXTRA_ORIG_ALIAS = "EXTRA_ORIG_ALIAS"

        /** [Alias] currently edited. Used for persisting state */
        const val EXTRA_EDITED_ALIAS = "EXTRA_EDITED_ALIAS"

        /**
         * Result code constant for alias remove event, when activity returned
         */
        const val RESULT_REMOVE = 99

        // ---------------------------------------------------------------


        private val LOG = LoggerManager.logFor(AliasEditActivity::class.java)



        /**
         * Creates an [Intent] for editing an [Alias] element.
         */
        fun createEditIntent(context: Context?, alias: Alias): Intent {
            return Intent(context, AliasEditActivity::class.java).apply {
                putExtra(EXTRA_ORIG_ALIAS, alias.toDelimitedString())
            }
        }

        /**
         * Creates an [Intent] for adding an [Alias] element.
         */
        fun createAddIntent(context: Context?): Intent {
            return Intent(context, AliasEditActivity::class.java)
        }
    }

}
