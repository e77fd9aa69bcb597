/*
 * Shows three setup checks (location permission, whether location is enabled, and whether the
 * monitor service runs). Each check appears as an icon, a text colour and a text on its own
 * TextView. Taps are forwarded to a StatusClickListener with an OKAY, NOT_OKAY or WARNING code.
 * Each update call reads the current state from ApplicationStatus and rebinds its row's click
 * listener, so callers refresh by calling again. DefaultClickListener supplies the fallback
 * actions, and DefaultClickListenerWithPopup adds explanatory bubbles for OKAY taps and passes
 * every other code up.
 */
package net.melretro.wifishortcuts.utils

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import android.view.View
import android.widget.TextView

import net.melretro.core.getColorInt
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.help.BubbleHelper
import net.melretro.wifishortcuts.services.MonitorService

class ApplicationStatusPlugin(parent: View) {

    private val grantedTextView: TextView
    private val enabledTextView: TextView
    private val serviceRunningTextView: TextView

    /**
     * Views are resolved once here; later updates only change their appearance, visibility and
     * listeners.
     */
    init {
        grantedTextView = parent.findViewById(R.id.infoLocationGrantedTextView)
        enabledTextView = parent.findViewById(R.id.infoLocationEnabledTextView)
        serviceRunningTextView = parent.findViewById(R.id.serviceRunningTextView)
    }

    /**
     * Each row's click listener is replaced on every call, so taps reach the listener passed most
     * recently.
     */
    fun updateStatus(clickListener: StatusClickListener) {
        updatePermissionStatus(clickListener)
        updateEnabledStatus(clickListener)
        updateServiceStatus(clickListener)
    }

    fun updatePermissionStatus(clickListener: StatusClickListener) {
        val context = grantedTextView.context
        // Granted gives a green check and OKAY, and denied gives a red check and NOT_OKAY. Any
        // other code gives a warning icon in the accent colour with a shadow and reports WARNING,
        // the only place WARNING is produced.
        when (ApplicationStatus.permissionStatus(context)) {
            ApplicationStatus.PERMISSION_OKAY -> {
                grantedTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green, 0, 0, 0)
                grantedTextView.setTextColor(Color.BLACK)
                grantedTextView.setText(R.string.infoLocationPermissionGranted)
                grantedTextView.setOnClickListener { clickListener.onPermissionClick(OKAY) }
            }

            ApplicationStatus.PERMISSION_DENIED -> {
                grantedTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_red, 0, 0, 0)
                grantedTextView.setTextColor(Color.RED)
                grantedTextView.setText(R.string.infoLocationPermissionDenied)
                grantedTextView.setOnClickListener { clickListener.onPermissionClick(NOT_OKAY) }
            }

            else -> {
                grantedTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_warn, 0, 0, 0)
                grantedTextView.setTextColor(context.getColorInt(R.color.colorAccentDark))
                grantedTextView.setShadowLayer(1f, 2f, 1f, Color.BLACK)
                grantedTextView.setText(R.string.infoLocationPermissionBackground)
                grantedTextView.setOnClickListener { clickListener.onPermissionClick(WARNING) }
            }
        }
    }

    /**
     * Every status other than LOCATION_ENABLED and LOCATION_ENABLE_NOT_NEEDED is shown as
     * disabled: red check, red text, and a tap reports NOT_OKAY.
     */
    private fun updateEnabledStatus(clickListener: StatusClickListener) {
        val context = enabledTextView.context
        val status = ApplicationStatus.locationEnabledStatus(context)
        // GONE removes the row from layout, so it takes no space and cannot be tapped.
        if (status == ApplicationStatus.LOCATION_ENABLE_NOT_NEEDED) {
            enabledTextView.visibility = View.GONE
        } else {
            val enabled = status == ApplicationStatus.LOCATION_ENABLED
            enabledTextView.visibility = View.VISIBLE
            enabledTextView.setCompoundDrawablesWithIntrinsicBounds(
                    if (enabled) R.drawable.ic_check_green else R.drawable.ic_check_red, 0, 0, 0)
            enabledTextView.setTextColor(if (enabled) Color.BLACK else Color.RED)
            enabledTextView.setText(if (enabled) R.string.infoLocationEnabled else R.string.infoLocationDisabled)
            enabledTextView.setOnClickListener { clickListener.onLocationEnableClick(if (enabled) OKAY else NOT_OKAY) }
        }
    }

    fun updateServiceStatus(clickListener: StatusClickListener) {
        val context = serviceRunningTextView.context.applicationContext
        val status = ApplicationStatus.wifiServiceStatus(context)
        if (status == ApplicationStatus.WIFI_STATUS_SERVICE_NOT_NEEDED) {
            serviceRunningTextView.visibility = View.GONE
        } else {
            serviceRunningTextView.visibility = View.VISIBLE
            // Running and suspended are treated alike, so a suspended service still shows the
            // green check and reports OKAY.
            when (status) {
                ApplicationStatus.WIFI_STATUS_SERVICE_IS_RUNNING,
                ApplicationStatus.WIFI_STATUS_SERVICE_IS_SUSPENDED -> {
                    serviceRunningTextView.setOnClickListener { clickListener.onMonitorClick(OKAY) }
                    serviceRunningTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green, 0, 0, 0)
                    serviceRunningTextView.setText(R.string.statusServiceRunning)
                    serviceRunningTextView.setTextColor(Color.BLACK)
                }

                ApplicationStatus.WIFI_STATUS_SERVICE_NOT_RUNNING -> {
                    serviceRunningTextView.setOnClickListener { clickListener.onMonitorClick(NOT_OKAY) }
                    serviceRunningTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_red, 0, 0, 0)
                    serviceRunningTextView.setText(R.string.statusServiceNotRunning)
                    serviceRunningTextView.setTextColor(Color.RED)
                }

                else -> {}
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the settings screen be started from a Context that is not an
     * Activity.
     */
    fun goLocationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }


    interface StatusClickListener {
        fun onPermissionClick(status: Int)
        fun onLocationEnableClick(status: Int)
        fun onMonitorClick(status: Int)
    }


    /**
     * Fallback actions: a NOT_OKAY location tap opens the system location settings, and a NOT_OKAY
     * monitor tap starts the service. OKAY taps do nothing here, and permission taps must be
     * handled by a subclass.
     */
    abstract class DefaultClickListener(protected val plugin: ApplicationStatusPlugin) : StatusClickListener {

        protected val context: Context

        init {
            this.context = plugin.enabledTextView.context
        }

        override fun onPermissionClick(status: Int) {
            // Reached for any permission code a subclass does not handle, including the NOT_OKAY
            // and WARNING codes that DefaultClickListenerWithPopup passes up.
            throw IllegalStateException("Must override.")
        }

        override fun onLocationEnableClick(status: Int) {
            when (status) {
                ApplicationStatusPlugin.NOT_OKAY -> plugin.goLocationSettings(context)
            }
        }

        override fun onMonitorClick(status: Int) {
            when (status) {
                ApplicationStatusPlugin.NOT_OKAY -> {
                    // The status is checked again at tap time, so a service that started after the
                    // row was drawn is not started again. The runtime listener class's simple name
                    // is passed along to MonitorService.start.
                    if (ApplicationStatus.wifiServiceStatus(context) == ApplicationStatus.WIFI_STATUS_SERVICE_NOT_RUNNING) {
                        MonitorService.start(context, javaClass.simpleName)
                    }
                    // Redraws the row at once and binds this listener to it again, so the next tap
                    // sees the new status.
                    plugin.updateServiceStatus(this)
                }
            }
        }

    }


    /**
     * For OKAY codes this shows a dropdown bubble with an explanation under the tapped row. A
     * NOT_OKAY or WARNING permission tap still reaches the throwing base method unless a further
     * subclass overrides onPermissionClick.
     */
    open class DefaultClickListenerWithPopup(plugin: ApplicationStatusPlugin) :
            DefaultClickListener(plugin) {

        override fun onPermissionClick(status: Int) {
            when (status) {
                OKAY ->
                    plugin.grantedTextView.makeBubble(R.string.infoLocationRationale_PreQ)

                else -> super.onPermissionClick(status)
            }
        }

        override fun onLocationEnableClick(status: Int) {
            when (status) {
                OKAY ->
                    plugin.enabledTextView.makeBubble(R.string.infoLocationMustBeEnabled)

                else -> super.onLocationEnableClick(status)
            }
        }

        override fun onMonitorClick(status: Int) {
            when (status) {
                OKAY ->
                    plugin.serviceRunningTextView.makeBubble(R.string.statusServiceMustRun)

                else -> super.onMonitorClick(status)
            }
        }

    }


    companion object {
        // Status codes passed to the StatusClickListener callbacks.
        const val NOT_OKAY = -1
        const val OKAY = 0
        const val WARNING = -2

        /**
         * Private to the companion, yet usable from the nested listener classes; the bubble is
         * anchored at this view.
         */
        private fun View.makeBubble(textRes: Int) {
            BubbleHelper.showDropdown(BubbleHelper.TextParams(this, textRes))
        }
    }

}
