/*
 * Forwards wifi scan-results broadcasts to WidgetIntentService as a scan-complete notice. The
 * owner string labels who created the receiver. The no-argument constructor sets it to MANIFEST
 * for system-created instances, and createIntentFilter supplies the filter for registering it in
 * code.
 */
package net.melretro.wifishortcuts.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager

import net.melretro.wifishortcuts.services.WidgetIntentService

// ScanResultsReceiver - Notifies the widgets when wifi scan results are available.
open class ScanResultsReceiver(val owner : String) : BroadcastReceiver()
{
    constructor() : this("MANIFEST")
    
    override fun onReceive(context: Context, intent: Intent)
    {
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION == intent.action)
        {
            notifyWidgets(context)
            }
        }
    
    /**
     * Open so that a subclass can change how widgets are told, and the receiver itself is passed
     * to the service.
     */
    protected open fun notifyWidgets(context: Context)
    {
        WidgetIntentService.notifyScanComplete(context, this)
        }
    
    companion object
    {
        fun createIntentFilter(): IntentFilter
        {
            return IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            }
        }
    }
