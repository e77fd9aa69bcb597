/*
 * Android helpers for Parcelable copying, toasts, network state, HTML and colors across API
 * levels, view visibility and package versions. The Parcelable helpers reach the reified type's
 * static CREATOR by reflection.
 */
@file:JvmName("CoreExtensions")

package net.melretro.core

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.Toast

inline fun <reified T: Parcelable> T.newCopy(): T
{
    val parcel = Parcel.obtain()
    // Rewinding to 0 lets createFromParcel read from the start; recycling follows the copy.
    writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    // CREATOR is looked up on T as written at the call site, so T itself must declare it; a
    // supertype without one throws.
    val creator = T::class.java.getDeclaredField("CREATOR").get(null)
    val createFromParcel = creator.javaClass.getDeclaredMethod("createFromParcel", Parcel::class.java)
    val copy = createFromParcel.invoke(creator, parcel)
    parcel.recycle()
    return copy as T
}

inline fun <reified T: Parcelable>  obtainFromParcel(parcel: Parcel): T
{
    // Reads from the parcel's current position; rewinding and recycling stay with the caller.
    val creator = T::class.java.getDeclaredField("CREATOR").get(null)
    val createFromParcel = creator.javaClass.getDeclaredMethod("createFromParcel", Parcel::class.java)
    return createFromParcel.invoke(creator, parcel) as T
}

fun Context.showToast(text: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, text, duration).show()
}

fun Context.showToast(res: Int, duration: Int = Toast.LENGTH_SHORT) {
    showToast(getText(res), duration)
}

fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    // False when there is no active network or it is not connected.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}

fun String.fromHtml():Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this)
    }
}

fun Context.getColorInt(id: Int): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        getColor(id)
    } else {
        @Suppress("DEPRECATION")
        resources.getColor(id)
    }
}

fun View.setGone(gone: Boolean) {
    visibility = if (gone) View.GONE else View.VISIBLE
}

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * A view that is INVISIBLE reads false for both gone and visible.
 */
var View.gone: Boolean
    get() = visibility == View.GONE
    /**
     * JvmName avoids a JVM signature clash with the setGone extension function.
     */
    @JvmName("assignGone") set(value) = setGone(value)

var View.visible: Boolean
    get() = visibility == View.VISIBLE
    @JvmName("assignVisible") set(value) = setVisible(value)

fun Context.versionName(): String {
    val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
    return packageInfo.versionName
}

fun Context.versionCode(): Int {
    var result = -1
    try {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // Before P versionCode is read, from P on longVersionCode narrowed to Int; -1 means the
        // package was not found.
        result  = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            packageInfo.versionCode
        else
            packageInfo.longVersionCode.toInt()
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return result
}

/**
 * Flips the value only when asked: true.toggleIf(true) is false, true.toggleIf(false) stays true.
 */
fun Boolean.toggleIf(shouldToggle: Boolean): Boolean {
    return if (shouldToggle)
        !this
    else
        this
}
