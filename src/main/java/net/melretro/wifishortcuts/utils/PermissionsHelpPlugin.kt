/*
 * Shows or hides four help messages inside an existing view: the location permission messages, the
 * location setting message and the wifi monitor message. The TextViews are looked up once from
 * parentView at construction, so it must contain all four ids.
 */
package net.melretro.wifishortcuts.utils

import android.view.View
import android.widget.TextView
import net.melretro.core.setVisible
import net.melretro.core.Versions
import net.melretro.wifishortcuts.R

class PermissionsHelpPlugin(parentView:View) {
	private val messageLocationPermissionPreQ: TextView
	private val messageLocationPermissionQ: TextView
	private val messageLocationEnabled: TextView
	private val messageWifiMonitor: TextView

	init {
		messageLocationPermissionPreQ = parentView.findViewById(R.id.messageLocationPermission_PreQ)
		messageLocationPermissionQ = parentView.findViewById(R.id.messageLocationPermission_Q)
		messageLocationEnabled = parentView.findViewById(R.id.messageLocationEnabled)
		messageWifiMonitor = parentView.findViewById(R.id.messageWifiMonitor)
	}

	fun update(shouldShow: Boolean) {
		// When shouldShow is true, exactly one of the two location permission messages is visible,
		// chosen by whether the device runs Q or later; when false, all four are hidden.
		messageLocationPermissionPreQ.setVisible(shouldShow && !Versions.isQOrGreater())
		messageLocationPermissionQ.setVisible(shouldShow && Versions.isQOrGreater())
		messageLocationEnabled.setVisible(shouldShow)
		messageWifiMonitor.setVisible(shouldShow)
	}
}
