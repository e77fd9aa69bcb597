/*
 * Turns location-mode change broadcasts into a widget state request, and lets the app switch this
 * receiver component on or off at run time. onReceive drops every other action, logs at debug
 * level, then asks WidgetIntentService for a state update. enable and disable change the
 * component's enabled setting through the package manager, so the system delivers the broadcast to
 * it only while it is enabled.
 */
package net.melretro.wifishortcuts.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager

import net.melretro.core.logging.LogLevel
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.services.WidgetIntentService

// LocationModeReceiver - A receiver for broadcast intents with the
//   android.location.MODE_CHANGED action. Requests a widget state update.
//
class LocationModeReceiver : BroadcastReceiver()
{
    override fun onReceive(context: Context, event: Intent)
    {
        // Any other action, or a null one, returns without sending a request.
        if (LocationManager.MODE_CHANGED_ACTION != event.action) return
        
        if (LOG.isLoggable(LogLevel.DEBUG)) LOG.d { "onReceive" }
        
        // The receiver's simple class name goes with the request as its source label.
        WidgetIntentService.notifyStateRequest(context, this::class.java.simpleName)
        }
    
    companion object
    {
        private val LOG = LoggerManager.logFor(LocationModeReceiver::class.java)
        
        @JvmStatic
        fun enable(context: Context)
        {
            val receiver = ComponentName(context, LocationModeReceiver::class.java)
            
            // DONT_KILL_APP keeps the app's running process alive while the component setting
            // changes.
            context.packageManager.setComponentEnabledSetting(
                    receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP)
            LOG.d { "enable" }
            }
        
        @JvmStatic
        fun disable(context: Context)
        {
            val receiver = ComponentName(context, LocationModeReceiver::class.java)
            
            // Once disabled, the component stays off until enable is called.
            context.packageManager.setComponentEnabledSetting(
                    receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP)
            LOG.d { "disable" }
            }    // End of disable method
        }
    }
