/*
 * Activity that a notice's notification opens. The intent's action picks a bulletin or release
 * handler, which rebuilds the notice from its string extra, opens its link in a viewer and marks
 * the saved copy of its state as seen. The companion builds those intents and writes the extra in
 * the same tab-separated form that the handlers parse. It finishes at once in every case, so it
 * never shows a screen of its own.
 */
package net.melretro.wifishortcuts.notices

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import java.util.Date

import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.settings.AppPreferences

/**
 * Activity that opens the link of a Bulletin or Release and marks it as seen.
 */
class NoticeReceiver : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null or unknown action does nothing beyond finish().
        intent.action?.let {
            when (it) {
                ACTION_RELEASE -> handleRelease()
                ACTION_BULLETIN -> handleBulletin()
            }
        }
        finish()
    }

    private fun handleBulletin() {
        // The extra must be present, because its absence throws before the try.
        val bulletin = Bulletin.parse(intent.getStringExtra(BULLETIN_EXTRA)!!)
        try {
            // If no app can view the link, startActivity throws and the catch prints it. dateSeen
            // is then not saved, so the notice stays unseen.
            val intent = Intent(Intent.ACTION_VIEW).also { it.data = Uri.parse(bulletin.data.link) }
            startActivity(intent)
            // The saved copy holds the reminder state that notify() set after this intent was made.
            AppPreferences.getInstance().run { saveNoticeInfo(loadNoticeInfo(bulletin.noticeInfo.key).also { it.dateSeen = Date() }) }
            LOG.i { "handleBulletin: ${bulletin.noticeInfo.key}" }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleRelease() {
        val release = Release.parse(intent.getStringExtra(RELEASE_EXTRA)!!)
        try {
            val intent = Intent(Intent.ACTION_VIEW).also { it.data = Uri.parse(release.data.link) }
            startActivity(intent)
            // The saved copy holds the reminder state that notify() set after this intent was made.
            AppPreferences.getInstance().run { saveNoticeInfo(loadNoticeInfo(release.noticeInfo.key).also { it.dateSeen = Date() }) }
            LOG.i { "handleRelease: ${release.noticeInfo.key}" }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val ACTION_BULLETIN = "ACTION_BULLETIN"
        private const val ACTION_RELEASE = "ACTION_RELEASE"
        private const val BULLETIN_EXTRA = "BULLETIN_EXTRA"
        private const val RELEASE_EXTRA = "RELEASE_EXTRA"
        private val LOG = LoggerManager.logFor(NoticeReceiver::class.java)

        fun createBulletinIntent(context: Context, bulletin: Bulletin): Intent {
            return Intent(context, NoticeReceiver::class.java).apply {
                action = ACTION_BULLETIN
                // Starts the activity in a fresh task and clears any task it would join.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra(BULLETIN_EXTRA, bulletin.toStringBuilder().toString())
            }
        }

        fun createReleaseIntent(context: Context, release: Release): Intent {
            return Intent(context, NoticeReceiver::class.java).apply {
                action = ACTION_RELEASE
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // The release extra uses toParsableStringBuilder so that the apk name and link
                // travel with the notice state.
                putExtra(RELEASE_EXTRA, release.toParsableStringBuilder().toString())
            }
        }
    }
}
