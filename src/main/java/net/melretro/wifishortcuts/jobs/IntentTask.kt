package net.melretro.wifishortcuts.jobs

import android.content.Intent

/**
 * A task that starts a service with an intent.
 */
interface IntentTask : Task {

    /**
     * IntentJob passes this to startService each time the job runs.
     */
    val intent: Intent
}
