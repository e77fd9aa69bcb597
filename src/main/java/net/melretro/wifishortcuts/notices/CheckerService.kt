/*
 * Background service that handles one check per intent on its worker thread. It acts only when a
 * network is available. The intent's action picks bulletins or releases, each item whose notice
 * info says a reminder is due gets a notification, and the count is logged. The checkers report
 * back through callbacks, so results are handled on the checker's thread.
 */
package net.melretro.wifishortcuts.notices

import android.app.IntentService
import android.content.Context
import android.content.Intent
import java.util.Date
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.MainApplication
import net.melretro.wifishortcuts.utils.hasNetwork

class CheckerService : IntentService(TAG) {

    companion object {
        private val TAG = CheckerService::class.java.simpleName
        private val LOG = LoggerManager.logFor(CheckerService::class.java)

        private const val ACTION_CHECK_BULLETINS = "ACTION_CHECK_BULLETINS"
        private const val ACTION_CHECK_RELEASES = "ACTION_CHECK_RELEASES"

        /**
         * Passing true for releases makes the service check releases. Passing false makes it check
         * bulletins.
         */
        fun createCheckNoticesIntent(context: Context, releases: Boolean): Intent {
            val action = if (releases) ACTION_CHECK_RELEASES else ACTION_CHECK_BULLETINS
            return Intent(context, CheckerService::class.java).apply { this.action = action }
        }
    }

    override fun onHandleIntent(intent: Intent) {
        LOG.i { "onHandleIntent: action=${intent.action} hasNetwork=${hasNetwork()}" }
        // Without a network the intent is dropped with only a log line, and actions not listed
        // below are ignored.
        if (hasNetwork()) {
            when (intent.action) {
                ACTION_CHECK_RELEASES -> checkReleases()
                ACTION_CHECK_BULLETINS -> checkBulletins()
                else -> { }
            }
        }
    }

    private fun checkBulletins() {
        val checker = BulletinChecker()
        // findPosts returns at once, so onHandleIntent can finish before this callback runs on the
        // checker's executor thread.
        checker.findPosts { result ->
            result.apply {
                // A failure is only logged. Success walks every bulletin and counts the ones
                // notified.
                if (isFailure) {
                    exceptionOrNull()?.also { ex ->
                        LOG.e { "checkBulletins: failed" }
                        ex.printStackTrace()
                    }
                } else if (isSuccess) {
                    var count = 0
                    val list = getOrThrow()
                    list.forEach { bulletin ->
                        if (bulletin.noticeInfo.shouldRemind(Date())) {
                            // The application object must be a MainApplication, since notify sends
                            // the notification through it.
                            checker.notify(applicationContext as MainApplication, bulletin)
                            count++
                        }
                    }
                    LOG.i { "checkBulletins: success notified=$count of ${list.size}" }
                }
            }
        }
    }

    private fun checkReleases() {
        val checker = ReleaseChecker()
        // Same flow as checkBulletins, but with ReleaseChecker and its own reminder test.
        checker.findPosts(23) { result ->
            result.apply {
                if (isFailure) {
                    exceptionOrNull()?.also { ex ->
                        LOG.e { "checkReleases: failed" }
                        ex.printStackTrace()
                    }
                } else if (isSuccess) {
                    var count = 0
                    val list = getOrThrow()
                    list.forEach { release ->
                        if (release.noticeInfo.shouldRemind(23)) {
                            checker.notify(applicationContext as MainApplication, release)
                            count++
                        }
                    }
                    LOG.i { "checkReleases: success notified=$count of ${list.size}" }
                }
            }
        }
    }

}
