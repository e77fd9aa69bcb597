/*
 * Shared helpers for the Wi-Fi widgets: signal-strength icon choice, open-network checks for saved
 * configurations and scan results, and Intent builders for widget configuration and broadcasts.
 * Both createConfigIntent versions and createWidgetBroadcastIntent ask AppWidgetManager for the
 * widget's info and return null when the id has none. Other helpers read preset colors from
 * resources, check for an active connection and open the system Wi-Fi picker.
 */
package net.melretro.wifishortcuts.utils

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import java.util.Date
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.config.AbstractConfigActivity
import net.melretro.wifishortcuts.entities.AccessPoint
import net.melretro.wifishortcuts.entities.ShortcutWidget
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.services.WidgetIntentService

/**
 * Date at time 0 of the epoch.
 */
val NULL_DATE = Date(0L)
/**
 * Ordered strongest first to match getStrengthIcon's thresholds; the locked set reuses the plain
 * zero-bar icon at index 4.
 */
val androidStrengthIcons = intArrayOf(R.drawable.ic_signal_wifi_4, R.drawable.ic_signal_wifi_3, R.drawable.ic_signal_wifi_2, R.drawable.ic_signal_wifi_1, R.drawable.ic_signal_wifi_0)
val androidStrengthIconsLocked = intArrayOf(R.drawable.ic_signal_wifi_4_lock, R.drawable.ic_signal_wifi_3_lock, R.drawable.ic_signal_wifi_2_lock, R.drawable.ic_signal_wifi_1_lock, R.drawable.ic_signal_wifi_0)

val strengthIcons = intArrayOf(R.drawable.ic_wifi_signal_4, R.drawable.ic_wifi_signal_3, R.drawable.ic_wifi_signal_2, R.drawable.ic_wifi_signal_1, R.drawable.ic_wifi_signal_0)

/**
 * Combines two access point filters; the right filter runs only when the left one returns true.
 */
infix fun((AccessPoint) -> Boolean).and(that: (AccessPoint) -> Boolean): (AccessPoint) -> Boolean {
    return { this(it) && that(it) }
}

/**
 * Tests thresholds from the top down, e.g. 75 fails 90 and passes 60, giving resources[1];
 * anything under 20, negative values included, gives resources[4].
 */
fun getStrengthIcon(percent: Int, resources: IntArray): Int {
    if (resources.size < 5) throw IllegalStateException("'resources' must have at least five elements")

    return when {
        percent >= 90 -> resources[0]
        percent >= 60 -> resources[1]
        percent >= 40 -> resources[2]
        percent >= 20 -> resources[3]
        else -> resources[4]
    }
}

fun Widget.createConfigIntent(context: Context): Intent? {
    val manager = AppWidgetManager.getInstance(context.applicationContext)
    val info = manager.getAppWidgetInfo(appWidgetId)
    if (info != null) {
        val intent = Intent()
        intent.component = info.configure
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent.putExtra(AbstractConfigActivity.EXTRA_WIDGET_DATA, toParsableString())
        // The id-specific data URI keeps intents for different widgets unequal under
        // Intent.filterEquals; id 7 appends the segment 7.
        intent.data = Uri.withAppendedPath(Uri.parse("abc://widget/id/"), appWidgetId.toString())
        return intent
    }
    return null
}

val securityModes = arrayOf("WEP", "WPA", "EAP")

// Not open when WEP ciphers are set without key management, or when any WPA/EAP setting is present
fun WifiConfiguration.isOpen() : Boolean {

    // E.g. NONE set with WEP40 and no CCMP makes the inner branch true, so the result is false;
    // NONE set with no group ciphers makes it false, so the network counts as open.
    return !(if (allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
        !allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP) && (allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40) || allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104))
    } else {
        allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) || allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || allowedProtocols.get(WifiConfiguration.Protocol.RSN) || allowedProtocols.get(WifiConfiguration.Protocol.WPA)
    })
}

/**
 * Mutates and returns the passed intent; the scheme is the service's simple class name and the id
 * follows a '#', so id 7 ends in "#7".
 */
fun createWidgetBroadcastIntent(context: Context, intent: Intent, appWidgetId: Int): Intent? {
    val providerName = context.findProviderFor(appWidgetId)
    return providerName?.let {
        intent.data = Uri.parse(WidgetIntentService::class.java.simpleName + "://widget/id/#" + appWidgetId)
        intent.component = providerName
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent
    }
}

fun Context.findProviderFor(appWidgetId: Int): ComponentName? {
    val manager = AppWidgetManager.getInstance(applicationContext)
    val info = manager.getAppWidgetInfo(appWidgetId)
    return info?.provider
}

/**
 * Removes every quote character, inner ones too, but only when the string starts with one, e.g.
 * "\"Home\"" becomes Home.
 */
fun String.unquote() : String = if (startsWith("\"")) replace("\"", "") else this

fun ShortcutWidget.createConfigIntent(context: Context): Intent? {
    val intent = widget.createConfigIntent(context)
    // A null shortcut still adds the key, with a null value.
    intent?.putExtra("EXTRA_SHORTCUT", shortcut?.toParsableString())
    return intent
}

fun ScanResult.isOpen(): Boolean {
    securityModes.forEach {
        // Case-insensitive substring test, so "[WPA2-PSK-CCMP][ESS]" matches "WPA"; empty
        // capabilities match nothing and count as open.
        if (capabilities.contains(it, true)) {
            return false
        }
    }
    return true
}

fun startWifiSettings(context: Context) {
    val intent = Intent(WifiManager.ACTION_PICK_WIFI_NETWORK)
    // NEW_TASK is required when the context is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
    context.startActivity(intent)
}

fun Context.loadPresetColors() : IntArray {
    val typedArray = resources.obtainTypedArray(R.array.materialColorsArray)

    val colors = IntArray(typedArray.length())
    for (i in 0 until typedArray.length()) {
        // Undefined entries give the default 0; the TypedArray is recycled only after all reads.
        colors[i] = typedArray.getColor(i, 0)
    }
    typedArray.recycle()
    return colors
}

fun Context.hasNetwork(): Boolean {
    val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
    // A null active network yields false.
    return networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected
}

// Maps true to -1 and false to 0
fun Boolean.reverse(): Int = if (this) -1 else 0
