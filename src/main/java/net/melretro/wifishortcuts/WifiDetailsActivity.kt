/*
 * Shows a small popup with the details of one WiFi link and lets the user copy them or close the
 * popup. The link is either the network named by the SSID extra or the current connection.
 * onCreate picks the LinkInfo, and bind fills the views and wires up the two buttons.
 * onAttachedToWindow moves the window to the center of the intent's source bounds and grows it
 * over 500 ms. finish plays the matching shrink before the activity really finishes.
 */
package net.melretro.wifishortcuts

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.TextView
import android.widget.Toast
import net.melretro.wifishortcuts.entities.LinkInfo
import net.melretro.wifishortcuts.legacy.Utils
import net.melretro.wifishortcuts.utils.WifiConnection

class WifiDetailsActivity : Activity() {

    companion object {

        /**
         * No extra means display current WiFi
         */
        const val SSID_EXTRA = "SSID_EXTRA"

        /**
         * sourceBounds travels on the intent so onAttachedToWindow and finish can read the tapped
         * rectangle; a null ssid stores a null extra, which onCreate treats as the current
         * connection.
         */
        fun createIntent(context: Context, ssid: String?, sourceBounds: Rect? = null): Intent {
            val intent = Intent(context, WifiDetailsActivity::class.java)
            intent.putExtra(SSID_EXTRA, ssid)
            intent.sourceBounds = sourceBounds
            return intent
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ssid = intent?.extras?.getString(SSID_EXTRA, null)
        val manager = WifiConnection(applicationContext)
        // If an SSID is given but findLinkInfoFor returns null, this falls back to the current
        // link, so bind always receives a LinkInfo.
        val linkInfo = (if (ssid != null) manager.findLinkInfoFor(ssid) else null)
            ?: manager.linkInfo

        setContentView(R.layout.layout_wifi_details)
        bind(linkInfo)
    }


    private fun bind(linkInfo: LinkInfo) {
        findViewById<TextView>(R.id.wifiDetailsSSID).text = linkInfo.ssid
        findViewById<TextView>(R.id.wifiDetailsLinkSpeed).text = linkInfo.getLinkSpeedString()
        findViewById<TextView>(R.id.wifiDetailsSignalStrength).text =
                "${linkInfo.calcSignalLevelPercent()}% (${linkInfo.signalStrength} dBm)"

        findViewById<TextView>(R.id.wifiDetailsFrequency).text = linkInfo.getFrequencyString()
        findViewById<TextView>(R.id.wifiDetailsChannel).text =
                LinkInfo.frequencyToChannel(linkInfo.frequency).toString()

        findViewById<TextView>(R.id.wifiDetailsIPAddress).text = linkInfo.ipAddress
        findViewById<TextView>(R.id.wifiDetailsMACAddress).text = linkInfo.bssid

        findViewById<TextView>(R.id.wifiDetailsCopyButton).setOnClickListener {
            // The copied text is the link's fields joined with commas; the SSID becomes the clip
            // label, and the popup closes after the toast.
            val str = linkInfo.toString(",")
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText(linkInfo.ssid, str)
            clipboardManager.setPrimaryClip(clipData)
            Toast.makeText(this, R.string.wifiDetailsCopiedToClipboard, Toast.LENGTH_SHORT).show()

            finish()
        }

        findViewById<TextView>(R.id.okayButton).setOnClickListener {
            finish()
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Modify the popup parameters to align it to the origin of the tap
        val decorView = window.decorView
        val params = decorView.layoutParams as WindowManager.LayoutParams
        val sourceBounds = intent.sourceBounds
        if (sourceBounds != null) {
            // Shifting by half the width and height moves the left/top corner to the tap's center,
            // e.g. bounds (100,200)-(300,400) become left 200, top 300.
            sourceBounds.offset(sourceBounds.width() / 2, sourceBounds.height() / 2)
            params.gravity = Gravity.START or Gravity.TOP
            params.x = sourceBounds.left
            // With START|TOP gravity, x and y are offsets from the top-left; the status bar height
            // is subtracted from the tap's y.
            params.y = sourceBounds.top - Utils.getStatusBarHeight(this)
            windowManager.updateViewLayout(decorView, params)
        }
        // Scales from 0 to 1 on both axes around pivot (0,0), the content's top-left corner, so
        // the popup grows out from the placed corner.
        val anim: Animation = ScaleAnimation(
            0.0f, 1.0f, 0.0f, 1.0f,
            0f, 0f
        )
        anim.duration = 500
        window.decorView.findViewById<View>(android.R.id.content).startAnimation(anim)
    }

    override fun finish() {
        val sourceBounds = intent.sourceBounds
        if (sourceBounds != null) {
            sourceBounds.offset(sourceBounds.width() / 2, sourceBounds.height() / 2)
        }
        val anim: Animation = ScaleAnimation(
            1.0f, 0.0f, 1.0f, 0.0f,
            0f, 0f
        )
        // fillAfter keeps the content at scale 0 after the shrink ends, so it does not jump back
        // to full size before the real finish.
        anim.fillAfter = true
        anim.duration = 500
        // Each call to this finish starts a new shrink; the activity only really finishes when an
        // animation ends.
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Finish for real and override the existing transition.
                super@WifiDetailsActivity.finish()
                overridePendingTransition(0, 0)
            }
        })
        window.decorView.findViewById<View>(android.R.id.content).startAnimation(anim)
    }


    // Close the popup when the configuration changes
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        finish()
    }
}
