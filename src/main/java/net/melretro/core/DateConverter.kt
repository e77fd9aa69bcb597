package net.melretro.core

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object DateConverter {
    const val ISO_LOCAL_DATE_FORMAT = "yyyy-MM-dd"
    /**
     * Z writes an RFC 822 offset such as +0000, matching DEFAULT_UTC_TIME_STAMP.
     */
    const val ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    const val DEFAULT_UTC_TIME_STAMP = "1900-01-01T00:00:00.000+0000"

    /**
     * Each access builds a new formatter. SimpleDateFormat is not thread-safe, and
     * writeLocalDateTime changes its time zone, so a shared instance would leak that setting.
     */
    @JvmStatic
    val ISO8601DateFormatter: SimpleDateFormat
            get() = SimpleDateFormat(ISO8601_FORMAT, Locale.US)

    @JvmStatic
    val shortDateFormatter: SimpleDateFormat
        get() = SimpleDateFormat(ISO_LOCAL_DATE_FORMAT, Locale.US)

    //*
    // Return null if value was null or empty.
    //*
    @JvmStatic
    fun parseLocalDateTime(value: String?): Date? {
        if (value == null || value.isEmpty())
            return null

        // Malformed non-empty input throws ParseException rather than returning null.
        return ISO8601DateFormatter.parse(value)
    }

    //*
    // Localize the specified date and write it as a string.
    // If tzTarget is not specified the system's default (local) time zone will be used.
    //*
    @JvmStatic
    @JvmOverloads
    fun writeLocalDateTime(local: Date?, tzTarget: TimeZone = TimeZone.getDefault()): String? {
        val formatter = ISO8601DateFormatter
        // This changes only the fresh instance returned by the getter.
        formatter.timeZone = tzTarget
        return formatter.format(local)
    }

    /**
     * This is 1900-01-01 UTC, parsed once when DateConverter is first used. It is never null
     * because the constant is non-empty.
     */
    @JvmStatic
    val defaultTimeStamp = parseLocalDateTime(DEFAULT_UTC_TIME_STAMP)!!

    // Default DateUtils format flags: numeric date including the year
    const val DEFAULT_FORMAT_FLAGS =
            DateUtils.FORMAT_NUMERIC_DATE or
            DateUtils.FORMAT_SHOW_DATE or
            DateUtils.FORMAT_SHOW_YEAR

    // Refer to android.text.format.DateFormat for more info
    const val DEFAULT_SKELETON = "yyyyMd"

    @JvmStatic
    @JvmOverloads
    fun formatWithSkeleton(skeleton: String, date: Date, locale: Locale = Locale.getDefault()): String {
        // getBestDateTimePattern orders the skeleton fields for the locale; for en-US, "yyyyMd"
        // becomes "M/d/yyyy".
        return SimpleDateFormat(
                DateFormat.getBestDateTimePattern(locale, skeleton),
                locale
        ).format(date)
    }

    @JvmStatic
    fun formatDayOfYear(context: Context, millis: Long?, formatFlags: Int, valueIfNull: String): String {
        return if (millis == null)
            valueIfNull
        else
            DateUtils.formatDateTime(context, millis, formatFlags)
    }

    @JvmStatic
    fun formatDayOfYear(context: Context, dayOfYear: DayOfYear?, formatFlags: Int, valueIfNull: String): String {
        return if (dayOfYear == null)
            valueIfNull
        else
            formatDayOfYear(context, dayOfYear.toMillis(), formatFlags, valueIfNull)
    }

    @JvmStatic
    fun formatDateTime(context: Context, millis: Long?, valueIfNull: String): String {
        return if (millis == null)
            valueIfNull
        else
            DateUtils.formatDateTime(
                    context,
                    millis,
                    DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
            ) ?: valueIfNull
    }

    @JvmStatic
    fun formatTimeOfDay(context: Context, millis: Long?, valueIfNull: String): String {
        return if (millis == null)
            valueIfNull
        else
            DateUtils.formatDateTime(
                    context,
                    millis,
                    DateUtils.FORMAT_SHOW_TIME
            )
    }

    @JvmStatic
    fun formatTimeOfDay(context: Context, hourOfDay: Int, minute: Int): String {
        // Today's date in the default zone; only the hour and minute are displayed, so leftover
        // milliseconds do not matter.
        val now = Calendar.getInstance()
        now.set(Calendar.HOUR_OF_DAY, hourOfDay)
        now.set(Calendar.MINUTE, minute)
        now.set(Calendar.SECOND, 0)
        return formatTimeOfDay(context, now.timeInMillis, "")
    }

    @JvmStatic
    fun millisUntil(now: Calendar, timeOfDay: TimeOfDay, addMinutes: Int): Long {
        return millisUntil(now, timeOfDay.hourOfDay, timeOfDay.minute, timeOfDay.second, addMinutes)
    }

    /**
     * Returns the milliseconds until the next occurrence of the time plus addMinutes. Example: at
     * 22:00 with a target of 06:00 and 30 added minutes, 06:30 today has passed, so -15.5h + 24h
     * gives 8.5h.
     */
    @JvmStatic
    fun millisUntil(now: Calendar, hourOfDay: Int, minute: Int, second: Int, addMinutes: Int): Long {
        val timeNow = now.timeInMillis

        // The clone keeps the date and milliseconds of now, so the difference is in whole seconds.
        val timeThen = now.clone() as Calendar
        timeThen.set(Calendar.HOUR_OF_DAY, hourOfDay)
        timeThen.set(Calendar.MINUTE, minute)
        timeThen.set(Calendar.SECOND, second)
        timeThen.add(Calendar.MINUTE, addMinutes)

        var duration = timeThen.timeInMillis - timeNow
        // Using <= means a target exactly at now is scheduled a day later, not in 0 ms.
        if (duration <= 0) {
            duration += TimeUnit.DAYS.toMillis(1)
            // Advance the calendar too, so actual is read on the day the target really falls.
            timeThen.add(Calendar.DATE, 1)
        }

        // The target carries the added minutes too, so only a DST shift makes actual differ from it.
        val targetMinutes = Math.floorMod(hourOfDay * 60 + minute + addMinutes, TimeUnit.DAYS.toMinutes(1).toInt())
        val target = TimeOfDay(targetMinutes / 60, targetMinutes % 60, second = 0)
        val actual = TimeOfDay(timeThen, keepSeconds = false)

        // when requested time is in a different dst than now, add the difference between dst
        // start times to the duration
        if (actual !== target)
            duration += target.toMillis() - actual.toMillis()

        return duration
    }
}

//*
// Write this date as a time stamp in the system's default (local) time zone.
//*
fun Date.writeAsTimeStamp(): String {
    // This throws IllegalStateException if the formatter returns null.
    return checkNotNull(DateConverter.writeLocalDateTime(this))
}

//*
// Return null if value was empty.
//*
fun String.parseAsTimeStamp(): Date? {
    // Empty input gives null, but malformed input throws ParseException.
    return DateConverter.parseLocalDateTime(this)
}
