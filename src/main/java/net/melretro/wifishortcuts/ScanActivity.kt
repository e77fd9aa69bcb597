/*
 * Starts a Wi-Fi scan and closes the activity once the scan completes, fails to start, times out
 * or a configuration change arrives. The results receiver is built in init, so it already exists
 * when onCreate passes it to initiateScan. When it reports completion, widgets are notified only
 * below Oreo. A timeout posted on a Handler finishes the activity and notifies the widgets if no
 * result comes in first. finish is the one cleanup point: it unregisters the receiver and removes
 * the pending timeout, each in its own try.
 */
package net.melretro.wifishortcuts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler

import net.melretro.core.Versions
import net.melretro.wifishortcuts.legacy.ToastCompat
import net.melretro.wifishortcuts.receivers.ScanResultsReceiver
import net.melretro.wifishortcuts.services.WidgetIntentService
import net.melretro.wifishortcuts.utils.CustomToastFactory
import net.melretro.wifishortcuts.utils.WifiConnection

class ScanActivity : Activity()
{
    companion
    object
    {
        private
        val EXTRA_APP_WIDGET_ID = "EXTRA_APP_WIDGET_ID"

        fun createIntent(context: Context, appWidgetId: Int): Intent =
            Intent(context, ScanActivity::class.java)
                .also()
                {
                    // The new-task flag lets a context that is not an activity start this
                    // activity.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.putExtra(EXTRA_APP_WIDGET_ID, appWidgetId)
                }

    }  //companion

    private
    val scanResultsReceiver: ScanResultsReceiver;

    private
    var timeoutSeconds: Long = 0;

    private lateinit
    var mHandler: Handler;

    private lateinit
    var timeoutRunnable: Runnable;

    private lateinit
    var toastFactory: ToastCompat.ToastFactory;

    init
    {
        //construct receiver here so
        //finish() called in stopScanning() can unregister
        val
        tag = ScanActivity::class.java.simpleName;

        scanResultsReceiver =
            object
                : ScanResultsReceiver(tag)
            {
                override
                fun notifyWidgets(context: Context)
                {
                    //scan completed
                    stopScanning(Versions.isLessThanOreo());
                }

            } //ScanResultReceiver

    }

    public override
    fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState);

        val
        context: Context = this;

        val
        wifiConnection = WifiConnection(context)

        // The lambda reads the launch intent's source bounds when the factory asks for them.
        toastFactory = CustomToastFactory { intent.sourceBounds }

        // Converted to milliseconds when posted, so a value of 10 means a 10000 ms timeout.
        timeoutSeconds = context.resources.getInteger(R.integer.scanHandlerTimeout).toLong()

        val
        pair = wifiConnection.initiateScan(scanResultsReceiver)

        // first tells whether the scan started; second is the message to show when it did not.
        if (!pair.first)
        {
            //notify if unable to initiate scan
            ToastCompat.showToast(context, pair.second, toastFactory);

            // Nothing was scanned, so the widgets are not notified.
            stopScanning(false)

        } //if
        else //scan started okay..wait for completion
        {
            mHandler = Handler()
            timeoutRunnable = Runnable() { stopScanning(true); }

            // finish removes this runnable, so a scan that completes first does not also trigger
            // the timeout.
            mHandler.postDelayed(timeoutRunnable, timeoutSeconds * 1000);
        }

    } //onCreate

    private
    fun stopScanning(notifyWidget: Boolean)
    {
        if (notifyWidget)
        {
            //update and notify all widgets we scanned
            WidgetIntentService.notifyScanComplete(this, this);
        }

        finish();

    } //stopScanning

    override
    fun finish()
    {
        //unregister the scan results receiver
        try
        {
            // Any Throwable from unregistering, such as for a receiver that is not registered, is
            // ignored so that finishing goes on.
            unregisterReceiver(scanResultsReceiver)
        }
        catch(ignore: Throwable) {}

        // After a failed start mHandler was never assigned; reading it throws, and the catch
        // absorbs that.
        try
        {
            //remove the handler..this may be called mid scan
            mHandler.removeCallbacks(timeoutRunnable);
        }
        catch(ignore: Throwable) {}

        super.finish();

    } //finish

    override
    fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)

        // Any configuration change delivered here ends the scan without notifying the widgets.
        finish();
    }

} //ScanActivity
