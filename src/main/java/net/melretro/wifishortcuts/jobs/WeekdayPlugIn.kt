/*
 * Shows seven day views for a WeekTask and lets the user toggle which days are selected. The days
 * are ordered from the task's first day. Construction finds each view and wraps it in a helper
 * that holds the view, its Weekday and its enabled flag. bindViews must be called afterwards to
 * set each view's narrow label and selected state. A click flips the helper's flag, writes it into
 * mWeekTask.selectedDays at the same position, calls the optional listener, and then refreshes
 * that one view.
 */
package net.melretro.wifishortcuts.jobs

import android.view.View
import android.widget.TextView
import java.util.Locale
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.legacy.Week
import net.melretro.wifishortcuts.legacy.Weekday

class WeekdayPlugIn(parent: View, private val mWeekTask: WeekTask,
                    private val mOnWeekChangedListener: OnWeekChangedListener?) {


    private val baseWeek: Week = Week(mWeekTask.firstDay)
    private val dayTextViews = arrayOfNulls<WeekDayHelper>(7)


    init {



        wireControls(parent)
    }


    private fun wireControls(parent: View) {
        initTextView(parent, R.id.weekday0, 0)
        initTextView(parent, R.id.weekday1, 1)
        initTextView(parent, R.id.weekday2, 2)
        initTextView(parent, R.id.weekday3, 3)
        initTextView(parent, R.id.weekday4, 4)
        initTextView(parent, R.id.weekday5, 5)
        initTextView(parent, R.id.weekday6, 6)
    }


    private fun initTextView(parent: View, resId: Int, index: Int) {
        val textView = parent.findViewById<TextView>(resId)
        val wdHelper = WeekDayHelper()
        wdHelper.textView = textView
        // days() is rolled so that index 0 is the first day; with MONDAY first, index 0 is MONDAY
        // and index 6 is SUNDAY.
        wdHelper.dayOfWeek = baseWeek.days()[index]
        // selectedDays is indexed by position in this rolled week, not by the day's value.
        wdHelper.enabled = mWeekTask.selectedDays[index]
        dayTextViews[index] = wdHelper

        textView.setOnClickListener { onDayClicked(index) }
    }


    fun bindViews() {
        bindViews(Locale.getDefault())
    }


    private fun bindViews(locale: Locale) {
        // The context comes from the first wired view, so this works only after init has filled
        // every slot.
        val ctx = dayTextViews[0]!!.textView!!.context
        val narrowWeekdays = ctx.resources.getStringArray(R.array.narrowWeekdays)

        for (wdHelper in dayTextViews) {
            val day = wdHelper!!.dayOfWeek!!
            // day.value runs from 1 to 7, so narrowWeekdays needs at least eight entries; entry 0
            // is never read.
            val text = narrowWeekdays[day.value]
            wdHelper.textView!!.text = text
            bindDay(wdHelper)
        }
    }


    private fun bindDay(wdHelper: WeekDayHelper) {
        if (wdHelper.enabled) {
            wdHelper.textView!!.isSelected = true
        } else {
            wdHelper.textView!!.isSelected = false
        }
    }


    private fun onDayClicked(index: Int) {
        val wdHelper = dayTextViews[index]
        wdHelper!!.enabled = !wdHelper.enabled
        mWeekTask.selectedDays[index] = wdHelper.enabled
        // The task is updated before the listener runs, so the listener sees the new flag, but the
        // view is only redrawn after it returns.
        if (null != mOnWeekChangedListener) {

            mOnWeekChangedListener.onWeekChanged(mWeekTask, index)

        }
        bindDay(wdHelper)
    }


    interface OnWeekChangedListener {


        fun onWeekChanged(task: WeekTask, index: Int)
    }


    class WeekDayHelper {


        var textView: TextView? = null

        var dayOfWeek: Weekday? = null

        var enabled: Boolean = false
    }
}
