/*
 * Holds a calendar day as year, 1-based month and day of month, ordered field by field and passed
 * through Parcels. It converts to and from Calendar, Date, millis and a zero-padded text form that
 * parse reads back.
 */
package net.melretro.core

import android.os.Parcel
import android.os.Parcelable

import java.util.Calendar
import java.util.Date
import java.util.Locale

class DayOfYear(
        val year: Int,
        val month: Int,
        val dayOfMonth: Int): Comparable<DayOfYear>, Parcelable
{

    companion object {
        /**
         * Pads year to four digits and month and day to two, so year 7 becomes 0007 and month 3
         * becomes 03.
         */
        private const val FORMAT = "%1\$04d-%2\$02d-%3\$02d"

        @JvmField val CREATOR = object : Parcelable.Creator<DayOfYear> {
            // Reads the three ints in the same order writeToParcel writes them.
            override fun createFromParcel(parcel: Parcel) = DayOfYear(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt())


            override fun newArray(size: Int): Array<DayOfYear?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun parse(s: String): DayOfYear {
            // Fewer than three dash-separated parts or non-numeric parts throw.
            val parts = s.split(Regex("-")).dropLastWhile { it.isEmpty() }.toTypedArray()
            return DayOfYear(
                    parts[0].toInt(),
                    parts[1].toInt(),
                    parts[2].toInt())
        }

        private fun calendarOf(millis: Long): Calendar {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = millis
            return calendar
        }

        @JvmStatic
        fun now() = DayOfYear(Date())
    }

    // Calendar months count from 0, so one is added here and removed again in toCalendar.
    constructor(cal: Calendar = Calendar.getInstance()): this(
            cal[Calendar.YEAR],
            cal[Calendar.MONTH] + 1,
            cal[Calendar.DAY_OF_MONTH])

    constructor(millis: Long): this(calendarOf(millis))

    constructor(date: Date): this(calendarOf(date.time))

    fun toCalendar(): Calendar {
        // Starts from the current instant, so time of day carries over and toMillis differs
        // between calls for the same day.
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month - 1)
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        return cal
    }

    fun toDate(): Date = toCalendar().time

    fun toMillis(): Long = toCalendar().timeInMillis

    override fun toString(): String {
        return String.format(Locale.US, FORMAT, year, month, dayOfMonth)
    }

    fun toParsableString(): String {
        return String.format(Locale.US, FORMAT, year, month, dayOfMonth)
    }

    fun plusDays(days: Int): DayOfYear
    {
        // Calendar.add carries across month and year ends; negative days go back.
        return DayOfYear(toCalendar().apply { add(Calendar.DATE, days) })
    }

    override fun equals(other: Any?): Boolean {
        return other is DayOfYear && this.compareTo(other) == 0
    }

    override fun hashCode(): Int {
        // Built from the same three fields compareTo checks, so equal days hash alike.
        return (year.toString() + "-" + month + "-" + dayOfMonth).hashCode()
    }

    override fun compareTo(other: DayOfYear): Int {
        var result = Integer.compare(year, other.year)
        if (result == 0)
        {
            result = Integer.compare(month, other.month)
            if (result == 0)
            {
                result = Integer.compare(dayOfMonth, other.dayOfMonth)
            }
        }
        return result
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(year)
        parcel.writeInt(month)
        parcel.writeInt(dayOfMonth)
    }
}
