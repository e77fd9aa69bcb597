/*
 * Holds the state every task kind shares (enabled flag, run timestamps, notification flag, type
 * and name) under fixed Gson keys. Setting name also recomputes mId from the name's hash.
 * identifier, equals and hashCode all rest on mId, so a task's identity comes from its name alone.
 */
package net.melretro.wifishortcuts.jobs

import com.google.gson.annotations.SerializedName

/**
 * A base class for tasks.
 */
abstract class BaseTask : Task {

    @SerializedName("mIsEnabled")
    override var isEnabled: Boolean = true

    @SerializedName("mLastRunMillis")
    override var lastRunMillis: Long? = null

    @SerializedName("mName")
    final override var name: String? = null
        set(value) {
            field = value
            // A null name resets mId to 0, after which identifier, equals and hashCode throw until
            // a name is set.
            mId = (value?.hashCode() ?: 0).toLong()
        }

    @SerializedName("mNextRunMillis")
    override var nextRunMillis: Long? = null

    @SerializedName("mNotifyWhenRun")
    override var notifyWhenRun: Boolean = false

    @SerializedName("mTaskType")
    final override val taskType: Int

    private var mId: Long = 0

    override val identifier: Long
        get() = when (mId) {
            0L -> throw IllegalStateException("Name must be set.")
            else -> mId
        }

    constructor(taskType: Int) {
        this.taskType = taskType
    }

    constructor(name: String, taskType: Int) : this(taskType) {

        this.name = name
        mId = name.hashCode().toLong()
    }

    override fun haveSameValues(another: Task): Boolean {
        // NOTE: Does not check lastRun or nextRun properties.
        return taskType == another.taskType
                && mId == another.identifier
                && name.equals(another.name, true)
                && isEnabled == another.isEnabled
                && notifyWhenRun == another.notifyWhenRun
    }

    override fun equals(other: Any?): Boolean {

        return other is BaseTask && other.identifier == identifier
    }

    override fun hashCode(): Int {
        // mId comes from an Int hash, so toInt returns that hash unchanged.
        return identifier.toInt()
    }
}
