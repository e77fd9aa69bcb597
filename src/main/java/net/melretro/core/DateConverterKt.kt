@file:JvmName("DateConverterKt")

package net.melretro.core

import java.util.Date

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
