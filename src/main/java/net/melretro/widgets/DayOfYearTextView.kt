/*
 * Shows a DayOfYear as formatted text and lets a single tap open a DatePickerDialog to change it.
 * Setting dayOfYear, format, valueIfNull or a non-null skeleton re-renders the text through
 * updateText. A date picked in the dialog goes back through the dayOfYear setter before
 * onDateSetListener is told. The display pattern comes either from an explicit format or from a
 * skeleton localized with DateFormat.getBestDateTimePattern. SavedState carries the date, both
 * patterns, the picker flag and the fallback text across recreation, and restore reassigns them
 * through the same setters.
 */
package net.melretro.widgets

import android.app.DatePickerDialog
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.DatePicker
import androidx.appcompat.widget.AppCompatTextView
import java.text.SimpleDateFormat
import java.util.Locale
import net.melretro.core.DayOfYear

open class DayOfYearTextView : AppCompatTextView, DatePickerDialog.OnDateSetListener {

    /**
     * Fields are written and read in one fixed order: date, skeleton, format, picker flag as an
     * int, then fallback text, so writeToParcel and the parcel constructor must change together.
     */
    private class SavedState : View.BaseSavedState {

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

        val dayOfYear: DayOfYear?

        val format: String?

        val skeleton: String?

        val pickerEnabled: Boolean

        val valueIfNull: String?

        private val nullValue = "null"

        private constructor(parcel: Parcel) : super(parcel) {
            var parsedDai = parcel.readString()
            parsedDai = if (parsedDai == nullValue) null else parsedDai

            dayOfYear = if (parsedDai != null) DayOfYear.parse(parsedDai) else null
            skeleton = parcel.readString()
            format = parcel.readString()

            // 1 means enabled; any other int reads as disabled.
            pickerEnabled = parcel.readInt() == 1
            valueIfNull = parcel.readString()
        }

        constructor(
            superState: Parcelable,
            dayOfYear: DayOfYear?,
            skeleton: String?,
            format: String?,
            pickerEnabled: Boolean,
            valueIfNull: String?
        ) : super(superState) {

            this.dayOfYear = dayOfYear
            this.skeleton = skeleton
            this.format = format
            this.pickerEnabled = pickerEnabled
            this.valueIfNull = valueIfNull
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)

            if (dayOfYear == null) out.writeString(nullValue) else out.writeString(dayOfYear.toParsableString())
            out.writeString(skeleton)
            out.writeString(format)
            out.writeInt(if (pickerEnabled) 1 else 0)
            out.writeString(valueIfNull)
        }
    }

    var onDateSetListener: OnDateSetListener? = null

    var dayOfYear: DayOfYear? = null
        set(value) {
            field = value
            updateText()
        }

    /**
     * A non-null skeleton is turned into a locale-specific pattern and assigned to format, whose
     * setter re-renders the text; a null skeleton leaves the current format untouched.
     */
    var skeleton: String? = null
        set(value) {
            if (value != null) {
                format = DateFormat.getBestDateTimePattern(Locale.getDefault(), value)
                updateText()
            }
            field = value
        }

    var format: String? = null
        set(value) {
            field = value
            updateText()
        }

    protected lateinit var singleTapDetector: GestureDetector

    var isPickerEnabled = true

    /**
     *  Text that is used if dayOfYear or format are null.
     */
    var valueIfNull: String? = ""
        set(value) {
            field = value
            updateText()
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
        initAttrs(context, attrs)
    }

    /**
     * Falls back to valueIfNull unless both a date and a pattern are present; the formatter is
     * built on each call with the default locale.
     */
    private fun updateText() {
        var maybeText = valueIfNull
        val dai = dayOfYear
        val fmt = format

        if (dai != null && fmt != null) {
            val lSdf = SimpleDateFormat(fmt, Locale.getDefault())
            maybeText = lSdf.format(dai.toDate())
        }

        text = maybeText
    }

    fun showPicker() {
        val dai = dayOfYear
        if (dai != null) {
            // DatePickerDialog takes 0-based months while the view stores 1-based ones, so March
            // (3) opens as 2; without a date no dialog is shown.
            DatePickerDialog(
                context,
                this@DayOfYearTextView,
                dai.year,
                dai.month - 1,
                dai.dayOfMonth
            ).show()
        }
    }

    override fun onDateSet(picker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // The picker's 0-based month is shifted back, and the setter updates the text before the
        // listener sees the new value.
        dayOfYear = DayOfYear(year, month + 1, dayOfMonth)
        val lListener = onDateSetListener
        if (lListener != null) lListener.onDateSet(this@DayOfYearTextView, dayOfYear!!)
    }

    /**
     * Touches go to the tap detector only while the view is enabled and the picker allowed.
     * Because onDown consumes the down event there, TextView's own handling does not see the start
     * of the gesture; events the detector leaves unconsumed fall through to super.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (isEnabled &&
            isPickerEnabled &&
            singleTapDetector.onTouchEvent(event)
        ) true else super.onTouchEvent(event)
    }

    override fun onSaveInstanceState(): Parcelable {
        return SavedState(
            super.onSaveInstanceState()!!,
            dayOfYear,
            skeleton,
            format,
            isPickerEnabled,
            valueIfNull
        )
    }

    /**
     * skeleton is restored before format because the skeleton setter derives a format; assigning
     * the saved format afterwards keeps the exact pattern that was saved.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val lSavedState = state as SavedState
        super.onRestoreInstanceState(lSavedState.superState)

        dayOfYear = lSavedState.dayOfYear
        skeleton = lSavedState.skeleton
        format = lSavedState.format
        isPickerEnabled = lSavedState.pickerEnabled
        valueIfNull = lSavedState.valueIfNull
    }

    /**
     * Runs from both constructors before initAttrs; the lateinit detector must exist before
     * onTouchEvent reads it.
     */
    protected fun init() {
        valueIfNull = ""
        isSaveEnabled = true
        singleTapDetector = GestureDetector(context, SingleTapListener())
    }

    protected fun initAttrs(context: Context, attrs: AttributeSet) {
        val lAttr = context.obtainStyledAttributes(attrs, R.styleable.DayOfYearTextView, 0, 0)

        try {
            isPickerEnabled =
                lAttr.getBoolean(R.styleable.DayOfYearTextView_pickerEnabled, true)

            // If the attribute is absent this yields null, replacing the empty string set by init.
            valueIfNull = lAttr.getString(R.styleable.DayOfYearTextView_valueIfNull)

            skeleton = lAttr.getString(R.styleable.DayOfYearTextView_skeleton)
            format = lAttr.getString(R.styleable.DayOfYearTextView_format)

            // An explicit format wins and clears the skeleton; otherwise a given skeleton is
            // localized, and with neither a default skeleton is used.
            if (format != null) {
                skeleton = null
            } else if (skeleton != null) {
                format = DateFormat.getBestDateTimePattern(
                    Locale.getDefault(), skeleton
                )
            } else {
                skeleton = "yyyyMd"
                format = DateFormat.getBestDateTimePattern(
                    Locale.getDefault(), skeleton
                )
            }
        } finally {
            // The TypedArray is recycled even when reading an attribute throws.
            lAttr.recycle()
        }
    }

    interface OnDateSetListener {
        fun onDateSet(view: DayOfYearTextView, dayOfYear: DayOfYear)
    }

    protected inner class SingleTapListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            showPicker()
            return true
        }

        override fun onDown(e: MotionEvent): Boolean {
            // MUST return true otherwise callbacks are not made on release
            return true
        }
    }
}
