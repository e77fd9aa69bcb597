package net.melretro.wifishortcuts

import com.evernote.android.job.JobManager
import net.melretro.core.SingletonHolder
import net.melretro.wifishortcuts.jobs.TaskManager
import net.melretro.wifishortcuts.settings.AppPreferences
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric keeps the app's classes, and so their singletons, from one test to the next, while each
 * test gets a new application: the singletons would keep the first test's application and
 * preferences. Before each test's application is created, this drops them (and android-job's
 * JobManager), as a new process would, so that MainApplication.onCreate makes them anew.
 * Registered in META-INF/services.
 */
class FreshSingletons : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        fun field(name: String) = SingletonHolder::class.java.getDeclaredField(name).apply { isAccessible = true }
        for (holder in listOf<SingletonHolder<*, *>>(AppPreferences, TaskManager)) {
            val value = field("instanceValue")
            val creator = creators.getOrPut(holder) { field("creator").get(holder) }
            value.set(holder, null)
            field("creator").set(holder, creator)
            field("instance\$delegate").set(holder, lazy { value.get(holder) ?: throw IllegalStateException("Not initalized.") })
        }
        JobManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private companion object {
        val creators = HashMap<Any, Any?>()
    }
}
