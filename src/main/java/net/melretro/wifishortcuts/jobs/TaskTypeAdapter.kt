/*
 * Shows task types as spinner items, writing each TaskType's value, its display name, into the
 * standard text1 view when that view is present.
 */
package net.melretro.wifishortcuts.jobs

import android.content.Context
import android.view.View
import android.widget.TextView
import net.melretro.widgets.SimpleListAdapter

class TaskTypeAdapter(context: Context, list: List<TaskType>) : SimpleListAdapter<TaskType>(context, android.R.layout.simple_spinner_item, list) {

    override fun bindItem(view: View, position: Int, item: TaskType) {
        view.findViewById<TextView>(android.R.id.text1)?.text = item.value
    }

}
