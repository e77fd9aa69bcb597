/*
 * Scrapes a web page for release links, keeps those newer than the running version along with
 * their saved reminder state, and posts a notification for a chosen release. findPosts does the
 * network read on the executor and hands back a Result. notify then shows the notice and saves its
 * updated reminder state, which NoticeReceiver later marks as seen.
 */
package net.melretro.wifishortcuts.notices

import android.app.PendingIntent
import android.content.Context

import java.io.IOException
import java.util.Date
import java.util.TreeMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.MainApplication
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.settings.AppPreferences

import org.jsoup.Jsoup

/**
 * Reads the url for new released apk files informed online.
 */
class ReleaseChecker(private val executor: Executor = Executors.newSingleThreadExecutor()) {
    fun findPosts(currentVersion: Int, callback: (Result<List<Release>>) -> Unit) {
        // The callback runs on the executor's thread, not the caller's.
        executor.execute {
            // The callback is called once, outside the try, so its own exception is not reported
            // to it as a failure.
            callback(try {
                // A title that is not a number makes toInt throw, which fails the whole call
                // rather than skipping that entry.
                val releases = listOfReleases().filter { (key, _) ->
                    key.toInt() > currentVersion
                }.map { (key, data) ->
                    Release(AppPreferences.getInstance().loadNoticeInfo(key), data)
                }
                Result.success(releases)
            } catch (e: Exception) {
                Result.failure(e)
            })
        }
    }

    fun notify(appContext: MainApplication, release: Release) {
        compose(appContext, release).also {
            appContext.sendNoticesNotification(NOTIFICATION_ID, appContext.getString(R.string.appName), it.first, it.second)
            // Set up the NoticeInfo for this notice, so we know when to remind again.
            AppPreferences.getInstance().saveNoticeInfo(release.noticeInfo.also {
                it.lastReminder = Date()
                // Through the wrapper this is now plus three days.
                it.nextReminder = it.newReminder()
                it.timesReminded++
            })
            LOG.i { "notify: release=${release.noticeInfo.key}" }
        }
    }

    private fun compose(context: Context, release: Release): Pair<CharSequence, PendingIntent> {
        // With request code 0 and FLAG_UPDATE_CURRENT, a later release reuses the same
        // PendingIntent and replaces its extras, since intent matching ignores extras.
        val pendingIntent = PendingIntent.getActivity(context, 0, NoticeReceiver.createReleaseIntent(context, release), PendingIntent.FLAG_UPDATE_CURRENT)
        return context.getString(R.string.noticeReleaseBody, release.noticeInfo.key) to pendingIntent
    }

    @Throws(IOException::class)
    private fun listOfReleases(): Map<String, Release.Data> {
        // Keys sort as strings, so "10" comes before "9". A repeated title keeps the last
        // element's data.
        val map = TreeMap<String, Release.Data>()
        val doc = Jsoup.connect(System.getProperty(BulletinChecker.URL_PROPERTY, URL)).get()
        val elements = doc.getElementsContainingOwnText("release:")
        for (element in elements) {
            val versionCode = element.attr("title")
            // Takes the first href found under the element, or an empty string if there is none.
            val link = element.getElementsByAttribute("href").attr("href")
            map.put(versionCode, Release.Data(
                    apkName = element.text()
                            .replace("release:", "", ignoreCase = true)
                            .trim(),
                    link = link.trim()))
        }
        return map
    }

    companion object {
        private const val URL = "https://releases.example/updates"
        private const val NOTIFICATION_ID = 5215
        private val LOG = LoggerManager.logFor(ReleaseChecker::class.java)
    }
}
