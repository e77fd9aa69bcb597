/*
 * Pairs a network SSID with a display label; equality, ordering and hash use only the SSID, so
 * aliases that differ only in label count as equal. Setting ssid unquotes it, turns empty into the
 * placeholder and resets the label, so any custom label must be assigned after the ssid. Aliases
 * round-trip through a tab-separated ssid and label string.
 */
package net.melretro.wifishortcuts.entities

import com.google.gson.annotations.SerializedName

import net.melretro.core.Identifiable
import net.melretro.wifishortcuts.utils.unquote

@Suppress("MemberVisibilityCanBePrivate")
open class Alias() : Identifiable, Comparable<Alias> {

    @SerializedName("mSSID")
    var ssid: String = "<unknown ssid>"
        set(value) {
            field = if (value.isEmpty()) "<unknown ssid>" else value.unquote()
            resetLabel()
        }

    var label = "<unknown ssid>"

    constructor(ssid: String) : this() {
        this.ssid = ssid
        this.label = this.ssid
    }

    constructor(ssid: String, label: String) : this(ssid) {
        this.label = label
    }


    override val identifier: Long
        get() = ssid.hashCode().toLong()

    fun resetLabel() {
        label = ssid
    }

    /**
     * False while either field still holds the placeholder, as after assigning an empty ssid.
     */
    fun isValid(): Boolean = (ssid != "<unknown ssid>" && label != "<unknown ssid>" && ssid.isNotEmpty() && label.isNotEmpty())
    fun isLabelSame(): Boolean = ssid.equals(label, ignoreCase = true)

    //- use if this string is a label for the value
    fun displayValue(leftParen: String = "(", rightParen: String = ")"): String = label.let {
        if (isLabelSame()) it else "$it $leftParen$ssid$rightParen"
    }


    override fun equals(other: Any?) = (other is Alias && other.ssid == this.ssid)

    override fun compareTo(other: Alias) = this.ssid.compareTo(other.ssid)
    override fun hashCode(): Int = identifier.toInt()


    override fun toString(): String = displayValue()

    fun toDelimitedString(): String = "$ssid" + DELIMITER + "$label"

    companion object {
        private const val DELIMITER = "\t"

        @JvmStatic
        fun fromDelimitedString(source: String): Alias = source.split(DELIMITER).let {
            // A string with no tab, such as "Home", gives ssid and label both "Home"; parts after
            // the second are dropped.
            Alias(it[0], if (it.size > 1) it[1] else it[0])
        }
    }


}
