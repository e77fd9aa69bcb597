/*
 * Holds the reminder state of one notice, keyed by a string, and turns it to and from one
 * tab-separated line of five fields: key, last reminder, next reminder, date seen and times
 * reminded. Subclasses change newReminder and shouldRemind, while the parsing and writing here
 * stay shared.
 */
package net.melretro.wifishortcuts.notices

import java.util.Date
import java.util.concurrent.TimeUnit

import net.melretro.core.parseAsTimeStamp
import net.melretro.core.writeAsTimeStamp
import net.melretro.wifishortcuts.utils.NULL_DATE

/**
 * Info and state of a notice.
 */
open class NoticeInfo(val key: String) {
    var lastReminder: Date = NULL_DATE
    var nextReminder: Date = NULL_DATE
    var dateSeen: Date = NULL_DATE
    var timesReminded = 0

    constructor(key: String, lastReminder: Date, nextReminder: Date, dateSeen: Date, timesReminded: Int) : this(key) {
        this.lastReminder = lastReminder
        this.nextReminder = nextReminder
        this.dateSeen = dateSeen
        this.timesReminded = timesReminded
    }

    /**
     * Needs at least five fields, or the indexing throws. Fields after the fifth are ignored,
     * which lets Release pass its whole seven-field line here. Each field that fails to parse
     * falls back to NULL_DATE or 0 on its own, so one bad date keeps the rest.
     */
    constructor(parsed: List<String>) : this(parsed[0]) {
        val lastReminderText = parsed[1]
        try {
            lastReminder = lastReminderText.parseAsTimeStamp() ?: NULL_DATE
        } catch (t: Throwable) {
            lastReminder = NULL_DATE
        }
        val nextReminderText = parsed[2]
        try {
            nextReminder = nextReminderText.parseAsTimeStamp() ?: NULL_DATE
        } catch (t: Throwable) {
            nextReminder = NULL_DATE
        }
        val dateSeenText = parsed[3]
        try {
            dateSeen = dateSeenText.parseAsTimeStamp() ?: NULL_DATE
        } catch (t: Throwable) {
            dateSeen = NULL_DATE
        }
        val timesRemindedText = parsed[4]
        try {
            timesReminded = timesRemindedText.toInt()
        } catch (t: Throwable) {
            timesReminded = 0
        }
    }

    /**
     * One day after now; for example, now at 0 ms gives 86,400,000 ms.
     */
    open fun newReminder(now: Date = Date()): Date = Date(now.time + TimeUnit.DAYS.toMillis(1))

    open fun wasSeen(): Boolean = dateSeen != NULL_DATE
    open fun shouldRemind(now: Date): Boolean = !wasSeen() && nextReminder.before(now)

    open fun toStringBuilder(): StringBuilder {
        return StringBuilder()
            .append(key).append(DELIMITER)
            .append(lastReminder.writeAsTimeStamp()).append(DELIMITER)
            .append(nextReminder.writeAsTimeStamp()).append(DELIMITER)
            .append(dateSeen.writeAsTimeStamp()).append(DELIMITER)
            .append(timesReminded)
    }

    companion object {
        const val DELIMITER = "\t"

        fun parse(s: String): NoticeInfo = NoticeInfo(s.split(DELIMITER))
    }
}
