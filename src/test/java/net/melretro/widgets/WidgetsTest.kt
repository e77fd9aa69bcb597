/*
 * Checks the widgets library under Robolectric: the sorted and simple list adapters, the
 * character-dropping input filter, the time-of-day view, the progress dialog and the empty-aware
 * RecyclerView. Each test builds its widget on the application context and drives it the way the
 * platform would, through list updates, getView calls, text set on an EditText, picker callbacks,
 * saved state and touch events. Anything that opens a dialog gets the AppCompat-themed wrapper,
 * and views that need a parent get the shared FrameLayout.
 */
package net.melretro.widgets

import android.app.TimePickerDialog
import android.os.Parcelable
import android.text.InputFilter
import android.util.SparseArray
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.text.SpannedString
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.databinding.Observable
import androidx.recyclerview.widget.RecyclerView
import net.melretro.core.Identifiable
import net.melretro.core.TimeOfDay
import net.melretro.widgets.recycler.ComparatorAdapterCallback
import net.melretro.widgets.recycler.EmptyRecyclerView
import net.melretro.widgets.recycler.SortedListAdapter
import net.melretro.widgets.recycler.SortedListCallbackFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val parent = FrameLayout(context)
    /**
     * An AppCompat theme for code that builds dialogs; both the progress dialog and the time
     * picker opened by a tap use it.
     */
    private val themed = ContextThemeWrapper(context, androidx.appcompat.R.style.Theme_AppCompat_Light)

    data class Item(override val identifier: Long, val name: String) : Identifiable

    // The sorted adapter keeps its items ordered and unique and tells when it runs empty.
    @Test
    fun sortedListAdapterKeepsItemsOrderedAndUnique() {
        // Sorts by name only, so "a" comes before "b" whatever order the items were submitted in.
        val adapter = object : SortedListAdapter<Item, RecyclerView.ViewHolder>(Item::class.java,
            SortedListCallbackFactory { ComparatorAdapterCallback(it, compareBy<Item> { item -> item.name }) }) {
            // The test reads only the adapter's data, so it never needs a view holder, and
            // creating one throws.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = throw UnsupportedOperationException()
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        var emptyChanges = 0
        adapter.listEmpty.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) { emptyChanges++ }
        })
        adapter.submitList(listOf(Item(1, "b"), Item(2, "a")))
        // Adds an item equal to one already submitted; the list must still hold just two.
        adapter.add(Item(1, "b"))
        assertEquals(listOf("a", "b"), adapter.asList.map { it.name })
        assertFalse(adapter.listEmpty.get())
        adapter.clear()
        assertTrue(adapter.listEmpty.get())
        // Expected 2: the flag changes once when the submitted items arrive and once when clear
        // empties the list, while the duplicate add in between leaves it as it is.
        assertEquals(2, emptyChanges)
    }

    @Test
    fun simpleListAdapterBindsTextOrItsBinder() {
        val adapter = SimpleListAdapter(context, listOf("one", "two"))
        // Position 1 with no view to reuse, so a new row is inflated and its text1 shows "two".
        val view = adapter.getView(1, null, parent)
        assertEquals("two", view.findViewById<TextView>(android.R.id.text1).text.toString())
        // Passing the row back as convertView must return that same view, now rebound to position
        // 0.
        assertSame(view, adapter.getView(0, view, parent))
        assertEquals("one", view.findViewById<TextView>(android.R.id.text1).text.toString())
        // Position 2 is past the two items, and getItem answers null for it.
        assertNull(adapter.getItem(2))

        // The binder receives the row view, its position and the item, so item 7 at position 0
        // reads "7@0".
        val bound = SimpleListAdapter(context, android.R.layout.simple_list_item_1, listOf(7)) { v, position, item ->
            (v as TextView).text = "$item@$position"
        }
        assertEquals("7@0", (bound.getView(0, null, parent) as TextView).text.toString())
    }

    @Test
    fun delegateInputFilterDropsForbiddenCharacters() {
        val edit = EditText(context)
        // The 10-character length filter leaves room for the 7-character input, so every dropped
        // character comes from the delegate filter.
        edit.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
        edit.setInputFilter(DelegateInputFilter())
        // The input is a, pipe, b, double quote, c, tab, d; pipe, quote and tab are dropped, which
        // leaves "abcd".
        edit.setText("a|b\"c\td")
        assertEquals("abcd", edit.text.toString())

        val lenient = DelegateInputFilter(DelegateInputFilter.ForbiddenCharArrayTester(DelegateInputFilter.FORBIDDEN_LENIENT_CHARS))
        // Under InputFilter's contract null keeps the source unchanged, so the lenient set lets
        // double quotes through.
        assertNull(lenient.filter("say \"hi\"", 0, 8, SpannedString(""), 0, 0))
        // The backslash is still dropped, so the 3 characters a, backslash, b become "ab".
        assertEquals("ab", lenient.filter("a\\b", 0, 3, SpannedString(""), 0, 0).toString())
    }

    @Test
    fun timeOfDayTextViewTakesThePickedTime() {
        val view = TimeOfDayTextView(context)
        var picked: TimeOfDay? = null
        view.onTimeSetListener = object : TimeOfDayTextView.OnTimeSetListener {
            override fun onTimeSet(timeOfDayTextView: TimeOfDayTextView, timeOfDay: TimeOfDay) { picked = timeOfDay }
        }
        // Calls the view's picker callback directly with 7:30, as a TimePickerDialog would, and
        // the listener, timeOfDay and the text must all follow.
        view.onTimeSet(TimePicker(context), 7, 30)
        assertEquals(TimeOfDay(7, 30), picked)
        assertEquals(TimeOfDay(7, 30), view.timeOfDay)
        // The expected text comes from formatTimeOfDay itself, so the check holds for any locale's
        // time format.
        assertEquals(TimeOfDayTextView.formatTimeOfDay(context, 7, 30), view.text.toString())

        // Recreated, the view shows the time it restores.
        val saved = SparseArray<Parcelable>()
        // Hierarchy state is saved and restored by view id, so the saved view and the recreated
        // one both get id 1.
        view.id = 1
        view.saveHierarchyState(saved)
        val recreated = TimeOfDayTextView(context).apply { id = 1 }
        recreated.restoreHierarchyState(saved)
        assertEquals(TimeOfDayTextView.formatTimeOfDay(context, 7, 30), recreated.text.toString())

        // With no time, a tap still opens the picker.
        val cleared = TimeOfDayTextView(themed).apply { timeOfDay = null }
        // A DOWN at 0 ms and an UP at 10 ms at the same point make a tap.
        cleared.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        cleared.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertTrue(ShadowDialog.getLatestDialog() is TimePickerDialog)
    }

    @Test
    fun progressDialogAndEmptyListShowTheirViews() {
        val dialog = ProgressDialog.show(themed, "Working")
        assertEquals("Working", dialog.findViewById<TextView>(R.id.message)!!.text.toString())

        // A custom empty layout and the list take turns, and their parent stays shown.
        val list = EmptyRecyclerView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.emptyView, "@layout/progress_dialog").build())
        // The list goes into parent first, since the test later finds the empty layout by
        // searching parent.
        parent.addView(list)
        var count = 0
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // count is read live, so raising it and calling notifyDataSetChanged stands for data
            // arriving.
            override fun getItemCount() = count
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        list.adapter = adapter
        // R.id.message's parent is the empty layout's root, the view whose visibility switches
        // with the list's.
        val empty = parent.findViewById<View>(R.id.message).parent as View
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(empty.visibility, list.visibility))
        count = 1
        adapter.notifyDataSetChanged()
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), listOf(empty.visibility, list.visibility, parent.visibility))
    }
}
