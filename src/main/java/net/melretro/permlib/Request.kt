/*
 * Holds one permission for an Activity, together with the texts for the rationale and settings
 * dialogs. The rationale is kept in a field here, and every other setting goes straight into
 * options. Each setter returns this for chaining. Each Int overload resolves its resource through
 * the activity and then calls the String overload. PermissionChecker.request throws if the
 * rationale is null or empty, then passes the rationale and options on to Permissions.check.
 */
package net.melretro.permlib

import android.app.Activity
import com.nabinbhandari.android.permissions.Permissions

/**
 * Encapsulates the permission check
 */
class Request(@Transient val activity: Activity, val permission: String) {

    /**
     * Stays null until a setRationale overload runs, and PermissionChecker.request rejects a null
     * value.
     */
    private var rationale: String? = null
    /**
     * Internal, so only code in this module reads it when the request is made.
     */
    internal val options = Permissions.Options()

    fun getRationale(): String? {
        return rationale
    }

    fun setRationale(rationale: String): Request {
        this.rationale = rationale
        return this
    }

    fun setRationale(rationaleResId: Int): Request {
        // The string is resolved now, so the stored text does not change if resources change
        // later.
        return setRationale(activity.getString(rationaleResId))
    }

    fun setSettingsText(settingsText: String): Request {
        options.setSettingsText(settingsText)
        return this
    }

    fun setSettingsText(settingsTextResId: Int): Request {
        return setSettingsText(activity.getString(settingsTextResId))
    }

    fun setRationaleDialogTitle(rationaleDialogTitle: String): Request {
        options.setRationaleDialogTitle(rationaleDialogTitle)
        return this
    }

    fun setRationaleDialogTitle(rationaleDialogTitleResId: Int): Request {
        return setRationaleDialogTitle(activity.getString(rationaleDialogTitleResId))
    }

    fun setSettingsDialogTitle(settingsDialogTitle: String): Request {
        options.setSettingsDialogTitle(settingsDialogTitle)
        return this
    }

    fun setSettingsDialogTitle(settingsDialogTitleResId: Int): Request {
        return setSettingsDialogTitle(activity.getString(settingsDialogTitleResId))
    }

    fun setSettingsDialogMessage(settingsDialogMessage: String): Request {
        options.setSettingsDialogMessage(settingsDialogMessage)
        return this
    }

    fun setSettingsDialogMessage(settingsDialogMessageResId: Int): Request {
        return setSettingsDialogMessage(activity.getString(settingsDialogMessageResId))
    }

    fun sendDontAskAgainToSettings(send: Boolean): Request {
        options.sendDontAskAgainToSettings(send)
        return this
    }

    fun sendDontAskAgainToSettings(sendResId: Int): Request {
        // The flag comes from a boolean resource rather than a string.
        return sendDontAskAgainToSettings(activity.resources.getBoolean(sendResId))
    }

}
