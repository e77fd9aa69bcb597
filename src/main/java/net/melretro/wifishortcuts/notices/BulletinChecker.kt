/*
 * Downloads a notices page and turns each element marked with "bulletin:" into a Bulletin, pairing
 * it with the notice info stored under its title attribute. findPosts does the download and
 * parsing on the executor and hands the list or the exception to the callback. notify posts one
 * notification for a bulletin, then updates and saves that bulletin's reminder counters.
 */
package net.melretro.wifishortcuts.notices

import android.app.PendingIntent
import android.content.Context
import java.util.Date
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.MainApplication
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.settings.AppPreferences
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class BulletinChecker(private val executor: Executor = Executors.newSingleThreadExecutor()) {

    companion object {
        private val LOG = LoggerManager.logFor(BulletinChecker::class.java)

        private const val URL = "https://notices.example/updates"
        // A system property that, when set, points both checkers at another page (e.g. one served on
        // this machine).
        const val URL_PROPERTY = "notices.url"
        /**
         * One id is used for every bulletin notification.
         */
        private const val NOTIFICATION_ID = 2042
    }

    /**
     * The callback runs on the executor's thread, not the caller's. With the default single-thread
     * executor, overlapping calls are handled one after another.
     */
    fun findPosts(callback: (Result<List<Bulletin>>) -> Unit) {
        executor.execute {
            // The callback is called once, outside the try, so its own exception is not reported
            // to it as a failure.
            callback.invoke(try {
                val result = mutableListOf<Bulletin>()
                for ((k, v) in listOfBulletins()) {
                    // The page key picks which saved reminder state this bulletin resumes from.
                    val info = AppPreferences.instance.loadNoticeInfo(k)
                    result.add(Bulletin(info, v))
                }
                Result.success(result)
            } catch (t: Exception) {
                Result.failure(t)
            })
        }
    }

    fun notify(appContext: MainApplication, bulletin: Bulletin) {
        compose(appContext, bulletin).also { v ->
            appContext.sendNoticesNotification(NOTIFICATION_ID, appContext.getString(R.string.appName), v.first, v.second)
        }
        // Reminder state is saved only after the notification has been sent, so a later check's
        // loadNoticeInfo sees the raised count and new reminder times.
        AppPreferences.instance.apply {
            val info = bulletin.noticeInfo
            info.lastReminder = Date()
            info.nextReminder = info.newReminder()
            info.timesReminded = info.timesReminded + 1
            saveNoticeInfo(info)
        }
        bulletin.noticeInfo.apply { LOG.i { "notify: bulletin=$key" } }
    }

    private fun compose(context: Context, bulletin: Bulletin): Pair<CharSequence, PendingIntent> {
        val intent = NoticeReceiver.createBulletinIntent(context, bulletin)
        // With request code 0 and FLAG_UPDATE_CURRENT, an equal earlier PendingIntent keeps its
        // identity but has its extras replaced by this bulletin's.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // The default locale decides the case mapping of the title shown in the body text.
        val shortTitle = bulletin.data.title.uppercase(Locale.getDefault())
        val text = context.getString(R.string.noticeBulletinBody, shortTitle)
        return Pair(text, pendingIntent)
    }

    // Collects the page elements whose own text holds the bulletin marker, keyed by their title attribute.
    private fun listOfBulletins(): Map<String, Bulletin.Data> {
        // A sorted map orders results by title attribute, and an element whose title repeats an
        // earlier one replaces it.
        val result = TreeMap<String, Bulletin.Data>()
        // This is a blocking network fetch, and a connection or HTTP error is thrown to findPosts,
        // which turns it into a failure result.
        val doc: Document = Jsoup.connect(System.getProperty(URL_PROPERTY, URL)).get()
        // Jsoup matches own text case-insensitively. The replace below also ignores case, so
        // "Bulletin: New build" becomes "New build".
        val list = doc.getElementsContainingOwnText("bulletin:")
        for (elem in list) {
            val key = elem.attr("title")
            // The search includes the element itself and its descendants, and attr returns the
            // href of the first match.
            val linkElements = elem.getElementsByAttribute("href")
            val link = linkElements.attr("href").trim()
            val text = elem.text().replace("bulletin:", "", true).trim()
            val data = Bulletin.Data(text, link)
            result[key] = data
        }
        return result
    }

}
