/*
 * Answers whether the running device is below, or at or above, particular Android API levels, so
 * callers can branch on platform features. Each check reads Build.VERSION.SDK_INT afresh and keeps
 * no state.
 */
package net.melretro.core

import android.os.Build

object Versions {

    @JvmStatic
    fun isLessThanMarshmallow(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.M

    @JvmStatic
    fun isMarshmallowOrGreater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    @JvmStatic
    fun isLessThanNougat(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.N

    @JvmStatic
    fun isNougatOrGreater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    @JvmStatic
    fun isLessThanOreo(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O

    @JvmStatic
    fun isOreoOrGreater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * O_MR1 is API level 27, the maintenance release that follows Oreo (26).
     */
    @JvmStatic
    fun isOreo27OrGreater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1

    @JvmStatic
    fun isLessThanPie(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.P

    @JvmStatic
    fun isPieOrGreater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    @JvmStatic
    fun isQOrGreater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
