package net.melretro.widgets

import android.text.InputFilter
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
import net.melretro.widgets.recycler.SortedListAdapter
import net.melretro.widgets.recycler.SortedListCallbackFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val parent = FrameLayout(context)

    data class Item(override val identifier: Long, val name: String) : Identifiable

    // J24: the sorted adapter keeps its items ordered and unique and tells when it runs empty.
    @Test
    fun sortedListAdapterKeepsItemsOrderedAndUnique() {
        val adapter = object : SortedListAdapter<Item, RecyclerView.ViewHolder>(Item::class.java,
            SortedListCallbackFactory { ComparatorAdapterCallback(it, compareBy<Item> { item -> item.name }) }) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = throw UnsupportedOperationException()
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        var emptyChanges = 0
        adapter.listEmpty.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) { emptyChanges++ }
        })
        adapter.submitList(listOf(Item(1, "b"), Item(2, "a")))
        adapter.add(Item(1, "b"))
        assertEquals(listOf("a", "b"), adapter.asList.map { it.name })
        assertFalse(adapter.listEmpty.get())
        adapter.clear()
        assertTrue(adapter.listEmpty.get())
        assertEquals(2, emptyChanges)
    }

    @Test
    fun simpleListAdapterBindsTextOrItsBinder() {
        val adapter = SimpleListAdapter(context, listOf("one", "two"))
        val view = adapter.getView(1, null, parent)
        assertEquals("two", view.findViewById<TextView>(android.R.id.text1).text.toString())
        assertSame(view, adapter.getView(0, view, parent))
        assertEquals("one", view.findViewById<TextView>(android.R.id.text1).text.toString())
        assertNull(adapter.getItem(2))

        val bound = SimpleListAdapter(context, android.R.layout.simple_list_item_1, listOf(7)) { v, position, item ->
            (v as TextView).text = "$item@$position"
        }
        assertEquals("7@0", (bound.getView(0, null, parent) as TextView).text.toString())
    }

    @Test
    fun delegateInputFilterDropsForbiddenCharacters() {
        val edit = EditText(context)
        edit.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
        edit.setInputFilter(DelegateInputFilter())
        edit.setText("a|b\"c\td")
        assertEquals("abcd", edit.text.toString())

        val lenient = DelegateInputFilter(DelegateInputFilter.ForbiddenCharArrayTester(DelegateInputFilter.FORBIDDEN_LENIENT_CHARS))
        assertNull(lenient.filter("say \"hi\"", 0, 8, SpannedString(""), 0, 0))
        assertEquals("ab", lenient.filter("a\\b", 0, 3, SpannedString(""), 0, 0).toString())
    }

    @Test
    fun timeOfDayTextViewTakesThePickedTime() {
        val view = TimeOfDayTextView(context)
        var picked: TimeOfDay? = null
        view.onTimeSetListener = object : TimeOfDayTextView.OnTimeSetListener {
            override fun onTimeSet(timeOfDayTextView: TimeOfDayTextView, timeOfDay: TimeOfDay) { picked = timeOfDay }
        }
        view.onTimeSet(TimePicker(context), 7, 30)
        assertEquals(TimeOfDay(7, 30), picked)
        assertEquals(TimeOfDay(7, 30), view.timeOfDay)
        assertEquals(TimeOfDayTextView.formatTimeOfDay(context, 7, 30), view.text.toString())
    }
}
