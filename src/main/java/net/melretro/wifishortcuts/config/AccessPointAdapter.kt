package net.melretro.wifishortcuts.config

import android.content.Context
import android.view.View
import android.widget.TextView
import java.util.Comparator
import net.melretro.widgets.SimpleListAdapter
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.AccessPoint
import net.melretro.wifishortcuts.utils.WifiConnection
import net.melretro.wifishortcuts.utils.reverse

/**
 * Adapter that loads access point info for Config UI's pickers.
 */
class AccessPointAdapter : SimpleListAdapter<AccessPoint> {
    /**
     * Instantiate an instance using a given list of access points.
     */
    private constructor(context: Context, list: List<AccessPoint>) : super(context, R.layout.list_item_access_point, list)

    /**
     * Instantiate an instance which self-loads access points visible to this device. The filter predicate limits the list to eligible items.
     */
    constructor(
            context: Context,
            filter: (AccessPoint) -> Boolean,
            comparator: Comparator<AccessPoint> = defaultComparator
            ) : this(context, sortedAccessPoints(context, filter, comparator))

    override fun bindItem(view: View, position: Int, item: AccessPoint) {
        // A row layout without the text view is left unbound instead of throwing.
        view.findViewById<TextView>(R.id.ssidTextView)?.apply { text = item.displayValue() }
    }

    companion object {
        /**
         * Get a sorted list of access points that are visible to a device.
         * @param filter A predicate used as filter criteria in the access points returned.
         * @return a filtered and sorted list of access points that are visible to the device.
         */
        private fun sortedAccessPoints(
                context: Context,
                filter: (AccessPoint) -> Boolean,
                comparator: Comparator<AccessPoint>
                ) = WifiConnection(context).findAccessPoints(filter)
                .sortedWith(comparator)

        /**
         * Connected first, then in range, then by label. Ties at each stage fall through to the
         * next comparison.
         */
        private val defaultComparator = Comparator<AccessPoint> { ap1: AccessPoint, ap2: AccessPoint ->
            connectedThenInRangeComparator.compare(ap1, ap2).let {
                if (it == 0) compareValues(ap1.label, ap2.label) else it
            }
        }

        private val connectedThenInRangeComparator = Comparator<AccessPoint> { ap1: AccessPoint, ap2: AccessPoint ->
            connectedComparator.compare(ap1, ap2).let {
                if (it == 0) compareValues(ap1.isInRange.reverse(), ap2.isInRange.reverse())
                else it
            }
        }

        private val connectedComparator = Comparator<AccessPoint> { ap1: AccessPoint, ap2: AccessPoint ->
            compareValues(ap1.isConnected.reverse(), ap2.isConnected.reverse())
        }
    }
}
