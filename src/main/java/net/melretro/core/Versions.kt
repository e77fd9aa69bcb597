package net.melretro.core

import android.os.Build

/**
 * Each check reads Build.VERSION.SDK_INT on every access, so it reflects the running device, not
 * the compile target.
 */
object Versions {

    @JvmStatic
    val isLessThanMarshmallow: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M

    @JvmStatic
    val isMarshmallowOrGreater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    @JvmStatic
    val isLessThanNougat: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.N

    @JvmStatic
    val isNougatOrGreater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    @JvmStatic
    val isLessThanOreo: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O

    @JvmStatic
    val isOreoOrGreater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * O_MR1 is API 27, the first Oreo update, which plain isOreoOrGreater does not separate out.
     */
    @JvmStatic
    val isOreo27OrGreater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1

    @JvmStatic
    val isLessThanPie: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.P

    @JvmStatic
    val isPieOrGreater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    @JvmStatic
    val isQOrGreater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
