// Stand-in for com.nabinbhandari.android:permissions (not served): the callbacks of a check.
package com.nabinbhandari.android.permissions

import android.content.Context
import java.util.ArrayList

abstract class PermissionHandler {

    abstract fun onGranted()

    open fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {}

    /**
     * For permissions that were blocked ("never ask again") before this request. Returning true
     * offers the app's settings when the options allow it.
     */
    open fun onBlocked(context: Context?, blockedList: ArrayList<String>): Boolean = false

    /** For permissions blocked by the answer to this request; reports them as denied. */
    open fun onJustBlocked(context: Context, justBlockedList: ArrayList<String>, deniedPermissions: ArrayList<String>) {
        onDenied(context, deniedPermissions)
    }
}
