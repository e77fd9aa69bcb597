/*
 * Pairs a release's link and apk name with notice state keyed by version code, written as one
 * seven-field tab-separated line. The state sits in a NoticeInfoWrapper that reminds every three
 * days and only for versions above the current one.
 */
package net.melretro.wifishortcuts.notices

import java.util.Date
import java.util.concurrent.TimeUnit

import net.melretro.wifishortcuts.utils.NULL_DATE

class Release private constructor(
        val noticeInfo: NoticeInfoWrapper,
        val data: Data) {
    constructor(noticeInfo: NoticeInfo, data: Data) : this(NoticeInfoWrapper(noticeInfo), data)

    fun toParsableStringBuilder(): StringBuilder = noticeInfo.toStringBuilder()
                .append("\t")
                .append(data.apkName)
                .append("\t")
                .append(data.link)

    companion object {
        fun parse(s: String): Release {
            val parsed = s.split("\t")
            val noticeInfo = NoticeInfo.parse(s)
            val data = Data(apkName = parsed[5], link = parsed[6])
            return Release(noticeInfo, data)
        }
    }

    class Data(val apkName: String, val link: String)

    class NoticeInfoWrapper(noticeInfo: NoticeInfo) : NoticeInfo(noticeInfo.key, noticeInfo.lastReminder, noticeInfo.nextReminder, noticeInfo.dateSeen, noticeInfo.timesReminded) {
        override fun newReminder(now: Date): Date = Date(now.time + TimeUnit.DAYS.toMillis(3))
        /**
         * The fixed 23 is passed as the current version, so keys of 23 or less never remind.
         */
        override fun shouldRemind(now: Date): Boolean = shouldRemind(23, now)

        fun shouldRemind(currentVersion: Int, now: Date = Date()): Boolean {
            if (key.toInt() <= currentVersion) return false
            if (!wasSeen()) return super.shouldRemind(now)
            // A seen release is brought back once ten days have passed since its next reminder.
            return if ((now.time - nextReminder.time) < TimeUnit.DAYS.toMillis(10)) {
                false
            } else {
                // Clearing dateSeen marks the release unseen, which lasts only if the caller saves
                // it. For example, nextReminder at day 0 and now at day 12 gives 12 ≥ 10, which
                // reaches here.
                dateSeen = NULL_DATE
                true
            }
        }
    }
}
