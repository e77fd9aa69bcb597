package net.melretro.wifishortcuts.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import java.util.Date

import net.melretro.core.PrefsHelper
import net.melretro.core.writeAsTimeStamp
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.isPermissionOkay

// UpgradeReceiver - Receiver for Package Replace Event
//
// ================================================================================================
// UpgradeReceiver - A broadcast receiver for ACTION_MY_PACKAGE_REPLACED intents:
class UpgradeReceiver : BroadcastReceiver()
{
    // onReceive - Records the upgrade and resets the 1st-run preference.
    override fun onReceive(context: Context, intent: Intent)
    {
        if (Intent.ACTION_MY_PACKAGE_REPLACED == intent.action)
        {
            Log.i(TAG, "onReceive: buildVersion=23.28")
            
            val helper = PrefsHelper(context)
            
            // The version is stored with a timestamp of when the replacement was seen.
            helper.changeStringPref(VERSION_UPGRADED_PREF,
                    "23.28 on ${Date().writeAsTimeStamp()}")
            
            // Mark the new version as not yet run.
            helper.changeStringPref(VERSION_1ST_RUN_PREF, VERSION_NEVER)
            }
        }
    
    companion object
    {
        const val VERSION_UPGRADED_PREF = "VERSION_UPGRADED_PREF"
        const val VERSION_1ST_RUN_PREF = "VERSION_1ST_RUN_PREF"
        const val VERSION_NEVER = "NEVER"
        
        private val TAG = UpgradeReceiver::class.java.simpleName
        
        @JvmStatic
        fun reportVersion(context: Context?)
        {
            // context must not be null, or this throws NullPointerException.
            val prefsHelper = PrefsHelper(context!!)
            
            // The preferences are read only when INFO logging is enabled for this tag.
            if (Log.isLoggable(TAG, Log.INFO))
                {
                Log.i(TAG, "reportVersion: buildVersion=23.28, " +
                        "debug=false")
                
                val upgradedPref = prefsHelper.loadStringPref(
                        VERSION_UPGRADED_PREF, VERSION_NEVER)
                val firstRun = prefsHelper.loadStringPref(VERSION_1ST_RUN_PREF, VERSION_NEVER)
                
                Log.i(TAG, "reportVersion: upgraded=$upgradedPref, firstRun=$firstRun")
                }
            }
        
        /**
         * isVersion1stRun - Can be called in the onCreate method of an activity to determine if
         * it is being run for the 1st time after installation, regardless of the debugging flag.
         */
        fun isVersion1stRun(context: Context): Boolean
        {
            val helper = PrefsHelper(context)
            
            val firstRun = helper.loadStringPref(VERSION_1ST_RUN_PREF, VERSION_NEVER)
            
            // A missing preference reads as VERSION_NEVER, so this stays true until record1stRun
            // stores a timestamp.
            return VERSION_NEVER == firstRun
            }    // End of isVersion1stRun method
        
        /**
         * Changes the 1st-run preference to the current time, but only if it hasn't already been
         * changed or it's forced.
         *
         * @param force if true, the current time will be recorded regardless of prior state.
         */
        fun record1stRun(context: Context, force: Boolean)
            {
            val helper = PrefsHelper(context)
            val firstRun = helper.loadStringPref(VERSION_1ST_RUN_PREF, VERSION_NEVER)
            
            // A stored "DEBUG" also counts as not yet recorded and is overwritten.
            if ((VERSION_NEVER == firstRun) || "DEBUG" == firstRun || force)
                {
                helper.changeStringPref(VERSION_1ST_RUN_PREF, Date().writeAsTimeStamp())
                }
            }
        
        fun isFirstRun(context: Context): Boolean
            {
            val havePermission = isPermissionOkay(context)
            // This is true only when permission is missing and widget ids are saved.
            val listHasWidgets = !havePermission &&
                    AppPreferences.getInstance().allWidgetIds.isNotEmpty()
            
            // Returns true only when permission is missing and no widget ids are saved.
            return !havePermission && !listHasWidgets
            }    // End of isFirstRun method
        }    // End of static definitions
    }
