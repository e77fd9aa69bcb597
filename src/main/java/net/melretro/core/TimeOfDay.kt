/*
 * Holds a clock time of hour, minute and second. It can be parsed from and printed as "HH:mm:ss",
 * sent in a Parcel, and compared. Comparison, equality and hashing all use toMillis, which puts
 * the time on the current date in a new Calendar, so values are ordered by their time fields.
 */
package net.melretro.core

import android.os.Parcel
import android.os.Parcelable
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TimeOfDay(
        val hourOfDay: Int,
        val minute: Int,
        val second: Int = 0
) : Comparable<TimeOfDay>, Parcelable {

    companion object {

        @JvmField @Suppress("unused") val CREATOR = object: Parcelable.Creator<TimeOfDay> {
            override fun createFromParcel(parcel: Parcel) =
                    TimeOfDay(parcel.readInt(), parcel.readInt(), parcel.readInt())
            override fun newArray(size: Int): Array<TimeOfDay?> = arrayOfNulls(size)
        }

        @JvmStatic fun parse(s: String): TimeOfDay {
            val parts = s.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Needs all three parts: "08:05:09" gives 8, 5, 9. "08:30" throws for the missing
            // seconds, and a non-number throws NumberFormatException.
            return TimeOfDay(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
        }

    }

    /**
     * With keepSeconds false, 10:15:42 becomes 10:15:00.
     */
    @JvmOverloads
    constructor(cal: Calendar = Calendar.getInstance(), keepSeconds: Boolean = true) : this(
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            if (keepSeconds) cal.get(Calendar.SECOND) else 0
    )

    constructor(date: Date) : this(Calendar.getInstance().apply { timeInMillis = date.time })

    fun toCalendar(): Calendar {
        val result = Calendar.getInstance()
        // Calendar is lenient by default, so out-of-range fields roll over: minute 75 adds one
        // hour and 15 minutes.
        result.set(Calendar.HOUR_OF_DAY, hourOfDay)
        result.set(Calendar.MINUTE, minute)
        result.set(Calendar.SECOND, second)
        // Keep the value stable so equal times compare equal
        result.set(Calendar.MILLISECOND, 0)
        return result
    }

    fun toDate(): Date = Date(toCalendar().timeInMillis)
    fun toMillis() = toCalendar().timeInMillis

    override fun toString(): String {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(toDate())
    }

    /**
     * Zero padding and a fixed locale give text that parse reads back.
     */
    fun toParsableString(): String = String.format(Locale.US, "%1\$02d:%2\$02d:%3\$02d", hourOfDay, minute, second)

    override fun equals(other: Any?): Boolean = other is TimeOfDay && compareTo(other) == 0
    override fun hashCode(): Int = toMillis().toInt()

    override fun compareTo(other: TimeOfDay): Int {
        val x = toMillis()
        val y = other.toMillis()

        return if (x < y) -1 else if (x == y) 0 else 1
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(hourOfDay)
        writeInt(minute)
        writeInt(second)
    }

}
