package net.melretro.wifishortcuts.notices

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import net.melretro.wifishortcuts.MainApplication
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.jobs.IntentTask
import net.melretro.wifishortcuts.jobs.TaskManager
import net.melretro.wifishortcuts.settings.AppPreferences
import net.melretro.wifishortcuts.utils.NULL_DATE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NoticesTest {

    private val app get() = RuntimeEnvironment.getApplication() as MainApplication
    private val prefs get() = AppPreferences.getInstance()
    private var server: HttpServer? = null
    private val givenUrl: String? = System.getProperty(BulletinChecker.URL_PROPERTY)

    @After
    fun tearDown() {
        server?.stop(0)
        givenUrl?.let { System.setProperty(BulletinChecker.URL_PROPERTY, it) } ?: System.clearProperty(BulletinChecker.URL_PROPERTY)
    }

    // Points the checkers' setting at notices/updates.html: served elsewhere on this machine when a
    // run gives -Dnotices.url, else served here on loopback (ephemeral port).
    private fun serve() {
        if (givenUrl != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val body = NoticesTest::class.java.getResource("/notices/updates.html")!!.readBytes()
                ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty(BulletinChecker.URL_PROPERTY, "http://127.0.0.1:${server!!.address.port}/updates")
    }

    // Starts CheckerService with the intent of the CheckerTask that MainApplication scheduled, as its job does.
    private fun runCheck(taskName: String) {
        val intent = (TaskManager.getInstance().loadTask(taskName) as IntentTask).intent
        Robolectric.buildService(CheckerService::class.java, intent).create().startCommand(0, 1)
    }

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(done())
    }

    // A served page with two bulletins and two releases; the seen bulletin and the old release
    // give no notice, the others do on the notices channel, and their tap opens the link and marks it seen.
    @Test
    fun checkPostsAllowedNoticesAndTapOpensLink() {
        prefs.saveNoticeInfo(NoticeInfo("b1").apply { dateSeen = Date() })
        serve()
        runCheck("Check bulletins")
        runCheck("Check releases")
        await { prefs.loadNoticeInfo("b2").timesReminded == 1 && prefs.loadNoticeInfo("24").timesReminded == 1 }
        assertEquals(0, prefs.loadNoticeInfo("b1").timesReminded)
        assertEquals(0, prefs.loadNoticeInfo("22").timesReminded)

        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(2, nm.size())
        val posted = mapOf(2042 to ("News: WIFI TIPS" to "http://127.0.0.1/b2"), 5215 to ("Version 24 is available" to "http://127.0.0.1/app-24.apk"))
        for ((id, expected) in posted) {
            val notice = nm.getNotification(id)
            assertEquals(app.getString(R.string.noticesChannelId), notice.channelId)
            assertEquals(expected.first, shadowOf(notice).contentText.toString())
            val tap = shadowOf(notice.contentIntent).savedIntent
            val receiver = Robolectric.buildActivity(NoticeReceiver::class.java, tap).setup().get()
            val view = shadowOf(receiver).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(Uri.parse(expected.second), view.data)
            assertTrue(receiver.isFinishing)
        }
        assertTrue(prefs.loadNoticeInfo("b2").wasSeen())
        assertTrue(prefs.loadNoticeInfo("24").wasSeen())
    }

    // A tapped release keeps the reminder state that notify() saved, so the next check leaves it alone.
    @Test
    fun seenReleaseIsNotPostedAgainAtTheNextCheck() {
        serve()
        runCheck("Check releases")
        await { prefs.loadNoticeInfo("24").timesReminded == 1 }
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        Robolectric.buildActivity(NoticeReceiver::class.java, shadowOf(nm.getNotification(5215).contentIntent).savedIntent).setup()
        runCheck("Check releases")
        await { ShadowLog.getLogsForTag("CheckerService").count { it.msg.startsWith("checkReleases: success") } == 2 }
        assertTrue(prefs.loadNoticeInfo("24").wasSeen())
        assertEquals(1, prefs.loadNoticeInfo("24").timesReminded)
    }

    // A page that cannot be fetched reaches the callers as a failure.
    @Test
    fun unreachablePageGivesFailure() {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty(BulletinChecker.URL_PROPERTY, "http://127.0.0.1:$port/updates")
        val direct = Executor { it.run() }
        var bulletins: Result<List<Bulletin>>? = null
        var releases: Result<List<Release>>? = null
        BulletinChecker(direct).findPosts { bulletins = it }
        ReleaseChecker(direct).findPosts(23) { releases = it }
        assertTrue(bulletins!!.exceptionOrNull() is IOException)
        assertTrue(releases!!.exceptionOrNull() is IOException)
    }

    // The reminder rules: unseen notices remind once their next reminder has passed, a day apart
    // for bulletins; releases only when newer than the app, three days apart, and a seen release
    // comes back ten days after its next reminder.
    @Test
    fun reminderRules() {
        val now = Date()
        val day = TimeUnit.DAYS.toMillis(1)
        val bulletin = NoticeInfo("b")
        assertTrue(bulletin.shouldRemind(now))
        bulletin.nextReminder = bulletin.newReminder(now)
        assertEquals(now.time + day, bulletin.nextReminder.time)
        assertFalse(bulletin.shouldRemind(Date(now.time + day - 1)))
        assertTrue(bulletin.shouldRemind(Date(now.time + day + 1)))
        bulletin.dateSeen = now
        assertFalse(bulletin.shouldRemind(Date(now.time + 100 * day)))

        assertFalse(Release.NoticeInfoWrapper(NoticeInfo("23")).shouldRemind(23, now))
        val release = Release.NoticeInfoWrapper(NoticeInfo("24"))
        assertTrue(release.shouldRemind(now))
        assertEquals(now.time + 3 * day, release.newReminder(now).time)
        release.nextReminder = now
        release.dateSeen = now
        assertFalse(release.shouldRemind(23, Date(now.time + 10 * day - 1)))
        assertTrue(release.shouldRemind(23, Date(now.time + 10 * day)))
        assertFalse(release.wasSeen())
    }

    // The stored form reads back field by field; an unreadable field falls back alone.
    @Test
    fun storedNoticeInfoReadsBack() {
        val info = NoticeInfo("k", Date(1000), Date(2000), Date(3000), 2)
        val back = NoticeInfo.parse(info.toStringBuilder().toString())
        assertEquals(listOf(Date(1000), Date(2000), Date(3000)), listOf(back.lastReminder, back.nextReminder, back.dateSeen))
        assertEquals(2, back.timesReminded)
        val bad = NoticeInfo.parse("k\tnot a date\t\t\tx")
        assertEquals(listOf(NULL_DATE, NULL_DATE, NULL_DATE), listOf(bad.lastReminder, bad.nextReminder, bad.dateSeen))
        assertEquals(0, bad.timesReminded)
    }
}
