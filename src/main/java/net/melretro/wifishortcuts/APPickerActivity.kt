/*
 * Shows a small popup that lists up to six nearby Wi-Fi access points and starts a connection to
 * the one the user taps. The popup is placed at the screen bounds carried by the launching intent.
 * onCreate reads a filter index and a turn-off flag from the extras, asks WifiConnection for
 * matching access points, sorts them and binds them into fixed table rows. A refresh runs a scan
 * whose receiver rebuilds the list and rebinds it. A tap routes to ConnectActivity or to the Wi-Fi
 * settings, and finish plays a shrink animation before the real finish.
 */
package net.melretro.wifishortcuts

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat

import net.melretro.core.logging.Logger
import net.melretro.core.logging.logFor
import net.melretro.core.setGone
import net.melretro.core.setVisible
import net.melretro.wifishortcuts.entities.AccessPoint
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.legacy.ToastCompat
import net.melretro.wifishortcuts.legacy.Utils
import net.melretro.wifishortcuts.receivers.ScanResultsReceiver
import net.melretro.wifishortcuts.utils.CustomToastFactory
import net.melretro.wifishortcuts.utils.PermissionManager
import net.melretro.wifishortcuts.utils.WifiConnection
import net.melretro.wifishortcuts.utils.androidStrengthIcons
import net.melretro.wifishortcuts.utils.androidStrengthIconsLocked
import net.melretro.wifishortcuts.utils.getStrengthIcon
import net.melretro.wifishortcuts.utils.reverse
import net.melretro.wifishortcuts.utils.startWifiSettings

class APPickerActivity : Activity(), View.OnClickListener {

    /**
     * Sort keys in order: hasConfig.reverse(), then isSecured (false sorts first, so open before
     * secured), then negated signal so stronger comes first; e.g. 80% gives -80, which sorts ahead
     * of 40% at -40.
     */
    private val comparator =
        compareBy<AccessPoint>({ it.hasConfig.reverse() }, { it.isSecured }, { -it.signalPercent })
    private val tableRows = mutableListOf<RowViewHolder>()
    private lateinit var apList: List<AccessPoint>
    private lateinit var wifiConn: WifiConnection
    private lateinit var toastFactory: ToastCompat.ToastFactory
    private lateinit var refreshImageView: ImageView
    private lateinit var refreshProgressBar: ProgressBar
    /**
     * Kept so that a refresh applies the same rule as the first load.
     */
    private lateinit var filter: (AccessPoint) -> Boolean
    /**
     * Only used for saved networks, where it becomes the shortcut's turnOffFirst.
     */
    private var wifiOffFirst = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_ap_picker)
        toastFactory = CustomToastFactory { intent.sourceBounds }
        // The extra is an index into FILTERS; with no extras or no key it is 0, the broadest
        // filter.
        filter = FILTERS[intent?.extras?.getInt(FILTER_EXTRA, 0) ?: 0]
        wifiOffFirst = intent?.extras?.getBoolean(WIFI_OFF_FIRST_EXTRA, false) ?: false
        wifiConn = WifiConnection(applicationContext)
        // The list order is the row order: bindRow takes apList[index] for row index.
        apList = wifiConn.findAccessPoints(filter).sortedWith(comparator)
        bind()
    }

    private fun bind() {
        val iconColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        refreshImageView = findViewById<ImageView>(R.id.refreshImageButton).apply {
            setOnClickListener { onRefresh() }
            setVisibility(View.VISIBLE)
            setColorFilter(iconColor)
        }
        refreshProgressBar = findViewById<ProgressBar>(R.id.refreshProgressBar).apply {
            setVisibility(View.INVISIBLE)
        }
        // Every row starts hidden and without a listener, so after a rebind with a shorter list
        // the leftover rows stay hidden and can't be tapped.
        for (i in TABLE_ROW_IDS.indices) {
            val vh = RowViewHolder(this.window.decorView, i)
            vh.row.setGone(true)
            vh.row.setOnClickListener(null)
            tableRows.add(vh)
        }
        if (apList.isEmpty()) {
            tableRows[0].apply {
                row.setVisible(true)
                nameTv.text = getString(R.string.emptyList)
                statusTv.setVisible(false)
                signal.setVisible(false)
            }
            // A "more" link left from a longer earlier list is hidden too.
            findViewById<View>(R.id.pickerMoreTextView).setVisibility(View.GONE)
        } else {
            // Binds min(6, list size) rows; e.g. 9 access points fill rows 0–5 and show the "more"
            // link, while 4 fill rows 0–3 and hide it.
            for (i in 0..<TABLE_ROW_IDS.size.coerceAtMost(apList.size)) {
                bindRow(tableRows[i])
            }
            findViewById<View>(R.id.pickerMoreTextView).apply {
                if (TABLE_ROW_IDS.size < apList.size) {
                    this.setVisibility(View.VISIBLE)
                    // The link opens the system Wi-Fi settings, where the entries beyond the sixth
                    // can be reached.
                    setOnClickListener {
                        startWifiSettings(this@APPickerActivity)
                        finish()
                    }
                } else {
                    this.setVisibility(View.GONE)
                }
            }
        }
    }

    private fun bindRow(vh: RowViewHolder) {
        vh.accessPoint = apList[vh.index]
        // The tag lets onClick get the holder back from the clicked view.
        vh.row.tag = vh
        vh.row.setVisible(true)
        // Row 0 may have shown the empty-list message, which hid these two.
        vh.statusTv.setVisible(true)
        vh.signal.setVisible(true)
        vh.row.setOnClickListener(this)
        vh.nameTv.text = vh.accessPoint.label
        // The first matching case wins: saved before secured before open.
        vh.statusTv.text = StringBuilder().also { sb ->
            if (vh.accessPoint.hasConfig) {
                sb.append(getString(R.string.pickerSaved))
            } else if (vh.accessPoint.isSecured) {
                sb.append(getString(R.string.pickerSecured))
            } else {
                sb.append(getString(R.string.pickerOpen))
            }
        }.toString()
        // Secured networks use the locked icon set, and signalPercent picks the icon within that
        // set.
        val signalStrength = getStrengthIcon(
            vh.accessPoint.signalPercent, if (vh.accessPoint.isSecured
            ) androidStrengthIconsLocked else androidStrengthIcons
        )
        vh.signal.setImageResource(signalStrength)
    }

    /**
     * Only bound rows get this listener, so the tag is always a holder here. Saved networks
     * connect with the turn-off flag, unsaved open ones use the open-network intent, and secured
     * unsaved ones go to settings for credentials; the picker closes in every case.
     */
    override fun onClick(v: View) {
        val vh = v.tag as RowViewHolder
        val s = Shortcut(vh.accessPoint.ssid, vh.accessPoint.label)
        LOG.i {
            "onClick: ssid=" + vh.accessPoint.ssid + ", hasConfig=" + vh.accessPoint.hasConfig +
                    ", isOpen=" + vh.accessPoint.isOpen
        }
        if (vh.accessPoint.hasConfig) {
            s.turnOffFirst = wifiOffFirst
            startActivity(ConnectActivity.createConnectToIntent(v.context, s), null)
        } else if (vh.accessPoint.isOpen) {
            startActivity(ConnectActivity.createConnectToOpenIntent(v.context, s), null)
        } else {
            startWifiSettings(this)
        }
        finish()
    }

    /**
     * Moves the window so that its top-left corner sits at the centre of the source bounds. E.g.
     * bounds (100,200)-(300,400) are offset by (100,100), so x=200 and y=300 minus the status bar
     * height. Without bounds the layout is left as is.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val dv = window.decorView
        (dv.layoutParams as WindowManager.LayoutParams).let { layoutParams ->
            intent.sourceBounds?.apply {
                this.offset(this.width() / 2, this.height() / 2)
                layoutParams.gravity = Gravity.START or Gravity.TOP
                layoutParams.x = this.left
                layoutParams.y = this.top - Utils.getStatusBarHeight(this@APPickerActivity)
                windowManager.updateViewLayout(dv, layoutParams)
            }
        }
        // Grows the content from zero to full size over 500 ms. The pivot is absolute (0,0), so
        // the growth starts from the content's top-left corner.
        val anim = ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f).apply {
            this.setDuration(500)
        }
        window.decorView.findViewById<View>(android.R.id.content).startAnimation(anim)
    }

    override fun finish() {
        intent.sourceBounds?.apply { offset(width() / 2, height() / 2) }
        // Shrinks back toward the top-left corner. fillAfter keeps the content at zero size, so it
        // doesn't jump back to full size before the real finish.
        val anim = ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f).apply {
            this.fillAfter = true
            this.setDuration(500)
            this.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(anim: Animation) {}
                override fun onAnimationRepeat(anim: Animation) {}
                // The activity only really finishes once the animation ends, and
                // overridePendingTransition(0, 0) suppresses the system exit transition.
                override fun onAnimationEnd(anim: Animation) {
                    superFinish()
                    overridePendingTransition(0, 0)
                }
            })
        }
        window.decorView.findViewById<View>(android.R.id.content).startAnimation(anim)
    }

    /**
     * Lets the anonymous listener reach Activity.finish, bypassing the animated override.
     */
    private fun superFinish() {
        super.finish()
    }

    /**
     * The popup closes rather than relaying out, since its position comes from the launch bounds.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        finish()
    }

    /**
     * Acts once per refresh: on the first result it unregisters itself, restores the refresh icon
     * and reloads the list.
     */
    private val scanResultsReceiver = object : ScanResultsReceiver(this.javaClass.simpleName) {
        override fun notifyWidgets(context: Context) {
            wifiConn.unregisterScan(this)
            refreshImageView.setVisibility(View.VISIBLE)
            refreshProgressBar.setVisibility(View.INVISIBLE)
            // A fresh WifiConnection reads the new scan
            wifiConn = WifiConnection(applicationContext)
            apList = wifiConn.findAccessPoints(filter).sortedWith(comparator)
            bind()
        }
    }

    /**
     * A scan only starts after location permission is granted. If initiateScan fails, its message
     * is shown as a toast and the icon stays. On success the icon is swapped for the spinner until
     * the receiver fires.
     */
    private fun onRefresh() {
        PermissionManager.checkLocationPermission(this) { success ->
            if (success) {
                val res = wifiConn.initiateScan(scanResultsReceiver)
                if (!res.first) {
                    ToastCompat.showToast(this, res.second, toastFactory)
                } else {
                    refreshImageView.setVisibility(View.INVISIBLE)
                    refreshProgressBar.setVisibility(View.VISIBLE)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // Unregistering a receiver that isn't registered throws, which happens when no refresh
            // is pending; the exception is swallowed.
            unregisterReceiver(scanResultsReceiver)
        } catch (_: Exception) {
        }
    }

    /**
     * Looks up the row by its id at index in the decor view, then finds the row's name, status and
     * signal views inside it.
     */
    inner class RowViewHolder(view: View, val index: Int) {
        val row = view.findViewById<View>(TABLE_ROW_IDS[index]) as TableRow
        val nameTv = row.findViewById<TextView>(R.id.pickerSSID)
        val statusTv = row.findViewById<TextView>(R.id.pickerStatus)
        val signal = row.findViewById<ImageView>(R.id.pickerSignalImageView)
        lateinit var accessPoint: AccessPoint
    }

    companion object {
        private val LOG: Logger = logFor(APPickerActivity::class.java)
        /**
         * Every filter drops the connected network and any access point out of range. Index 0
         * keeps all the rest, 1 keeps saved ones only, and 2 keeps saved or open ones.
         */
        val FILTERS: Array<(AccessPoint) -> Boolean> =
            arrayOf({ !it.isConnected && it.isInRange },
                { !it.isConnected && it.isInRange && it.hasConfig }, // all that have config
                { !it.isConnected && it.isInRange && (it.hasConfig || it.isOpen) }
            ) // in-range, with config or open
        const val FILTER_EXTRA = "FILTER_EXTRA"
        const val WIFI_OFF_FIRST_EXTRA = "WIFI_OFF_FIRST_EXTRA"
        /**
         * Six rows, which caps how many access points the popup lists.
         */
        private val TABLE_ROW_IDS = intArrayOf(
            R.id.pickerRow0,
            R.id.pickerRow1,
            R.id.pickerRow2,
            R.id.pickerRow3,
            R.id.pickerRow4,
            R.id.pickerRow5
        )
    }
}
