package net.melretro.wifishortcuts

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView

import net.melretro.core.getColorInt
import net.melretro.core.setVisible
import net.melretro.core.logging.Logger
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.receivers.UpgradeReceiver
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.settings.SettingsMenuPlugin
import net.melretro.wifishortcuts.utils.ApplicationStatusPlugin
import net.melretro.wifishortcuts.utils.CopyrightPlugin
import net.melretro.wifishortcuts.utils.DialogActivityFacade
import net.melretro.wifishortcuts.utils.PermissionManager
import net.melretro.wifishortcuts.utils.PermissionsHelpPlugin
import net.melretro.wifishortcuts.utils.isPermissionOkay

class MainActivityDialog : Activity()
{
    companion
    object
    {
        private val LOG: Logger = LoggerManager.logFor(MainActivityDialog::class.java)
    }

    private lateinit
    var appStatusListener: ApplicationStatusPlugin.DefaultClickListener;

    private lateinit
    var appStatusPlugin: ApplicationStatusPlugin;

    override
    fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState);
        // Only the positive button sets RESULT_OK; leaving any other way gives a cancelled result.
        setResult(Activity.RESULT_CANCELED);
        createContent();
    }

    private
    fun createContent()
    {
        val
        activity = this;
        val
        facade = DialogActivityFacade(activity);

        // The layout must be inflated first, because every findViewById and every use of
        // facade.content below reads views from it.
        facade.setContent(R.layout.layout_main);

        (findViewById<TextView>(R.id.messageDemo))?.let()
        {
            // Index 0 of compoundDrawables is the left drawable; when there is none, the safe call
            // skips the tint.
            it.compoundDrawables[0]?.setTint(it.context.getColorInt(R.color.colorPrimary));

            it.setOnClickListener()
            {
                // Any Throwable from starting the video intent is swallowed, so a failed launch
                // leaves the dialog as it was.
                try
                {
                    startActivity(MainActivity.createVideoIntent())
                }
                catch(ignore: Throwable)
                {
                }
            }
        }

        CopyrightPlugin().showCopyright(facade.content)
        CopyrightPlugin().showAttributions(facade.content)

        // The plugin must exist before the listener, because the listener's constructor takes it.
        appStatusPlugin = ApplicationStatusPlugin(facade.content);

        appStatusListener =
            object
                : ApplicationStatusPlugin.DefaultClickListener(appStatusPlugin)
            {
                override
                fun onPermissionClick(status: Int)
                {
                    when(status)
                    {
                        // OKAY makes the click a no-op. Any other value asks for permissions and
                        // then closes the dialog.
                        ApplicationStatusPlugin.OKAY ->
                            return;
                    }

                    PermissionManager.checkAllLocationPermissions(activity);

                    finish()
                }

                override
                fun onLocationEnableClick(status: Int)
                {
                    when(status)
                    {
                        // As with the permission click, OKAY does nothing and any other value
                        // opens location settings and closes.
                        ApplicationStatusPlugin.OKAY ->
                            return;
                    }

                    plugin.goLocationSettings(activity);

                    finish()
                }

            }

        // Runs only after the listener is assigned, since it receives that listener.
        appStatusPlugin.updateStatus(appStatusListener);

        val
        // Read once, so a permission granted while the dialog is open changes neither the button
        // label nor the settings button's visibility.
        permissionOkay =  isPermissionOkay(activity);

        (findViewById<TextView>(R.id.messagePermissions))?.let()
        {
            it.setOnClickListener(
                    object
                        : View.OnClickListener
                    {
                        override
                        fun onClick(view: View?)
                        {
                            val
                            // A tag of "false" means collapsed, so the click expands; any other
                            // tag counts as expanded and collapses. For example, a null tag makes
                            // the first click set "false" with the down arrow, and the next click
                            // sets "true" with the less icon.
                            expanded = (it.tag == "false");

                            it.tag = if (expanded) "true" else "false";

                            val
                            imgRes = if (expanded) R.drawable.ic_expand_less else R.drawable.ic_arrow_down;

                            it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, imgRes, 0);

                            // A new PermissionsHelpPlugin is built from the root view on each
                            // click and given the new state.
                            PermissionsHelpPlugin(it.rootView).update(expanded)

                        } //onClick

                    } //View.OnClickListener

            )

        val
        oneTime = UpgradeReceiver.isVersion1stRun(activity);

        if (!permissionOkay || oneTime)
        {
            // Runs the same toggle as a tap, so the help section flips from its layout state when
            // permission is missing or this version runs for the first time.
            it.callOnClick();
        }

        } //let

        facade.setTitle(R.string.appName);

        // The label follows the one-time permission check: OK when granted, otherwise the text for
        // going to permissions.
        facade.setPositiveButton(
                if (permissionOkay) android.R.string.ok else R.string.permGotoPermissions)
                {
                    //save that notice was shown
                    AppPreferences.getInstance().saveNoticeShown(true);

                    LOG.i { "NOTICE SHOWN" }

                    // Permissions are requested only when the check above failed; in both cases
                    // the dialog then returns RESULT_OK.
                    if  (!permissionOkay)
                        PermissionManager.checkAllLocationPermissions(activity)

                    setResult(Activity.RESULT_OK);

                    finish()
                }

        val
        button = facade.neutralButton;
        // The settings button is hidden while permission is missing, yet the settings menu below
        // is attached to it in every case.
        button.setVisible(permissionOkay);
        button.setText(R.string.settingsButton);

        SettingsMenuPlugin(activity, button, null, null) { true }

    } //createContent

} //MainActivityDialog
