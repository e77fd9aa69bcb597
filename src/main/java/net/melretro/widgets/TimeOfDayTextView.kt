package net.melretro.widgets

import android.app.TimePickerDialog
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatTextView
import java.util.Calendar
import net.melretro.core.TimeOfDay

/**
 * A text view containing a rendered time of day using a time picker.
 *
 * Launches a time picker dialog when the view is tapped.
 */
open class TimeOfDayTextView : AppCompatTextView, TimePickerDialog.OnTimeSetListener {

    /**
     * Called when the time of day in this view is changed using the
     * time picker.
     */
    interface OnTimeSetListener {
        fun onTimeSet(timeOfDayTextView: TimeOfDayTextView, timeOfDay: TimeOfDay)
    }

    /**
     * If `true` then tapping on this view will launch the time
     * picker; otherwise the time picker is disabled.
     */
    var isTimePickerEnabled: Boolean = true

    protected var singleTapDetector: GestureDetector? = null

    /**
     * Setting null clears the value but leaves the displayed text unchanged.
     */
    var timeOfDay: TimeOfDay?
        get() = mTimeOfDay
        set(value) {

            mTimeOfDay = value?.also {
                text = formatTimeOfDay(context, it.hourOfDay, it.minute)
            }
        }

    var onTimeSetListener: OnTimeSetListener? = null

    private var mTimeOfDay: TimeOfDay? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Shows the time picker as a modal dialog.
     */
    protected fun showTimePicker() {
        // Opens at the current value, or at the current time when there is none, and follows the
        // device's 12 or 24 hour setting.
        val time = mTimeOfDay ?: TimeOfDay()
        val dialog = TimePickerDialog(
                context,
                this,
                time.hourOfDay, time.minute,
                DateFormat.is24HourFormat(context))
        dialog.show()
    }

    override fun onTimeSet(picker: TimePicker, hourOfDay: Int, minute: Int) {
        // Seconds are always 0 because the picker only selects hour and minute.
        val time = TimeOfDay(hourOfDay, minute, 0)
        // The listener runs before the value and text change, so timeOfDay still returns the
        // previous time inside the callback.
        onTimeSetListener?.onTimeSet(this, time)
        timeOfDay = time
    }

    /**
     * Initializes the control.
     */
    protected fun init() {
        // The default is the current hour with minutes and seconds cleared; 14:37 becomes 14:00.
        val calendar = Calendar.getInstance()
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        mTimeOfDay = TimeOfDay(calendar, false)
        text = formatTimeOfDay(
                context,
                mTimeOfDay!!.hourOfDay,
                mTimeOfDay!!.minute)
        // Lets onSaveInstanceState run so the value survives recreation, which Android does only
        // for views with an id.
        isSaveEnabled = true
        singleTapDetector = GestureDetector(context, SingleTapListener())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the touch unconsumed when the view is disabled or the picker is
        // off.
        if (!isEnabled) {
            return false
        }
        if (!isTimePickerEnabled) {
            return false
        }
        return singleTapDetector!!.onTouchEvent(event)
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()
        return SavedState(superState!!, mTimeOfDay)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        val savedState = state as SavedState
        super.onRestoreInstanceState(savedState.superState)
        // Through the property, so the text shows the restored time too.
        timeOfDay = savedState.timeOfDay
    }

    protected inner class SingleTapListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Returning true claims the gesture; otherwise the detector never receives the up event
         * and onSingleTapUp never fires.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            showTimePicker()
            return true
        }
    }

    private class SavedState : View.BaseSavedState {
        /**
         * A missing time is written as this literal string and read back as null.
         */
        private val nullValue = "null"
        val timeOfDay: TimeOfDay?

        private constructor(parcel: Parcel) : super(parcel) {
            val parsableTimeOfDay = parcel.readString()
            // The superclass state is read first, in the same order writeToParcel wrote it.
            timeOfDay = parsableTimeOfDay
                    ?.takeIf { it != nullValue }
                    ?.let { TimeOfDay.parse(it) }
        }

        constructor(superState: Parcelable, timeOfDay: TimeOfDay?) : super(superState) {
            this.timeOfDay = timeOfDay
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            val parsableTimeOfDay = timeOfDay?.toParsableString() ?: nullValue
            out.writeString(parsableTimeOfDay)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(input: Parcel): SavedState {
                    return SavedState(input)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {

        /**
         * Formats the given `hourOfDay` and `minute` as a time of day string.
         *
         * @return The formatted time of day.
         */
        @JvmStatic
        fun formatTimeOfDay(
                context: Context, hourOfDay: Int, minute: Int): String {
            val calendar = Calendar.getInstance()
            // The hour and minute are placed on today's date and formatted in the user's locale,
            // e.g. 9 and 5 give "9:05 AM" with a 12-hour format.
            calendar[Calendar.HOUR_OF_DAY] = hourOfDay
            calendar[Calendar.MINUTE] = minute
            calendar[Calendar.SECOND] = 0
            return formatTimeOfDay(context, calendar.timeInMillis, "")
        }

        /**
         * Formats the given `millis` as a time of day string.
         *
         * @return The formatted time of day, or `valueIfNull` if `millis` is null.
         */
        @JvmStatic
        fun formatTimeOfDay(
                context: Context, millis: Long?,
                valueIfNull: String): String {
            return if (millis != null) {
                DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME)
            } else {
                valueIfNull
            }
        }
    }
}
