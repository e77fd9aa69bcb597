/*
 * Turns Android Wi-Fi readings into a snapshot with an ssid, an availability flag, a platform
 * DetailedState and a four-value MajorState. It can be built from a NetworkInfo, from a WifiInfo
 * plus an enabled flag, or from a tab-separated string. Each of these constructors sets
 * isAvailable and detailedState first and then calls majorStateFromDetailed, which may itself
 * overwrite detailedState, so that order matters. The snapshot round-trips through
 * toParsableString and the String constructor, and through a Parcel via writeToParcel and Creator.
 */
package net.melretro.wifishortcuts.entities

import android.content.Context
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import java.util.Date
import java.util.EnumMap
import net.melretro.core.Identifiable
import net.melretro.core.parseAsTimeStamp
import net.melretro.core.writeAsTimeStamp
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.utils.unquote

/**
 * The primary constructor stores its arguments as given and does not derive majorState, so callers
 * such as Creator must pass a consistent pair.
 */
class WifiState(
    var ssid: String = UNKNOWN_SSID,
    var majorState: MajorState = MajorState.DISCONNECTED,
    var isAvailable: Boolean = false,
    var detailedState: DetailedState = DetailedState.IDLE,
    var localTimeStamp: Date = Date()
) : Parcelable, Identifiable {

    /**
     * A null NetworkInfo gives IDLE and unavailable, which majorStateFromDetailed turns into
     * DISABLED with detailedState DISCONNECTED; a null extraInfo keeps the default UNKNOWN_SSID.
     */
    constructor(netInfo: NetworkInfo?) : this() {

        localTimeStamp = Date()

        if (netInfo == null) {
            isAvailable = false
            detailedState = DetailedState.IDLE
            ssid = UNKNOWN_SSID
            majorState = majorStateFromDetailed()
        } else {
            isAvailable = netInfo.isAvailable
            detailedState = netInfo.detailedState
            netInfo.extraInfo?.run {
                ssid = this.unquote()
            }
            majorState = majorStateFromDetailed()
        }
    }

    /**
     * Availability comes from isEnabled, not from info, so a disabled radio ends as DISABLED
     * whatever the supplicant state.
     */
    constructor(info: WifiInfo?, isEnabled: Boolean) : this() {
        localTimeStamp = Date()
        if (info == null) {
            isAvailable = isEnabled
            detailedState = DetailedState.IDLE
            ssid = UNKNOWN_SSID
            majorState = majorStateFromDetailed()
        } else {
            isAvailable = isEnabled
            val supplicantState = info.supplicantState
            // Supplicant COMPLETED counts as CONNECTED only once ipAddress is non-zero; COMPLETED
            // with address 0 goes through getDetailedStateOf like every other supplicant state.
            detailedState =
                if (supplicantState == SupplicantState.COMPLETED && info.ipAddress != 0) DetailedState.CONNECTED
                else WifiInfo.getDetailedStateOf(supplicantState)
            info.ssid?.run {
                ssid = this.unquote()
            }
            majorState = majorStateFromDetailed()
        }
    }

    /**
     * Reads the toParsableString layout of ssid, isAvailable, state name and timestamp. Fewer than
     * three fields or an unknown state name throws, and majorState is recomputed rather than read.
     */
    constructor(s: String) : this() {
        val ss = s.split("\t").toTypedArray()
        ssid = if ("null" != ss[0]) ss[0] else UNKNOWN_SSID
        isAvailable = ss[1].toBoolean()
        detailedState = DetailedState.valueOf(ss[2])
        majorState = majorStateFromDetailed()
        // A missing or unparsable timestamp is logged and replaced by the current time, so the
        // rest of the parse still succeeds.
        try {
            localTimeStamp = ss[3].parseAsTimeStamp()!!
        } catch (e: Exception) {
            e.printStackTrace()
            localTimeStamp = Date()
        }
    }

    /**
     * Identity depends only on majorState, so every connected snapshot has identifier 4 whatever
     * its ssid.
     */
    override val identifier: Long
        get() = majorState.value.toLong()

    /**
     * When unavailable this also forces detailedState to DISCONNECTED: unavailable plus CONNECTED
     * gives DISABLED and DISCONNECTED, while available plus SCANNING gives ENABLED.
     */
    private fun majorStateFromDetailed(): MajorState =
        when {
            !isAvailable -> {
                detailedState = DetailedState.DISCONNECTED
                MajorState.DISABLED
            }
            detailedState == DetailedState.DISCONNECTED -> MajorState.DISCONNECTED
            detailedState == DetailedState.CONNECTED -> MajorState.CONNECTED
            else -> MajorState.ENABLED
        }


    override fun toString() =
        "$majorState/$ssid/$isAvailable/$detailedState/${localTimeStamp.writeAsTimeStamp()}"

    fun toParsableString() =
        TextUtils.join("\t", arrayOf(ssid, isAvailable.toString(), detailedState.name, localTimeStamp.writeAsTimeStamp()))

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ssid)
        parcel.writeString(majorState.name)
        parcel.writeInt(if (isAvailable) 1 else 0)
        parcel.writeString(detailedState.name)
        parcel.writeSerializable(localTimeStamp)
    }

    internal class Creator : Parcelable.Creator<WifiState> {
        override fun createFromParcel(parcel: Parcel) =
            WifiState(
                parcel.readString()!!,
                MajorState.valueOf(parcel.readString()!!),
                parcel.readInt() != 0,
                DetailedState.valueOf(parcel.readString()!!),
                parcel.readSerializable() as Date
            )

        override fun newArray(size: Int): Array<WifiState?> {
            return arrayOfNulls(size)
        }
    }

    enum class MajorState(val value: Int) {
        DISABLED(1),
        ENABLED(2),
        DISCONNECTED(3),
        CONNECTED(4)
    }

    companion object {

        const val UNKNOWN_SSID = "<unknown ssid>"

        private val resourceMap = EnumMap<DetailedState, Int>(DetailedState::class.java)

        @JvmStatic
        fun getDetailedStateString(context: Context, state: DetailedState) =
            context.getString(getDetailedStateString(state))

        /**
         * Returns a string resource id; any DetailedState not put in resourceMap falls back to the
         * IDLE string.
         */
        fun getDetailedStateString(state: DetailedState) =
            if (resourceMap.containsKey(state)) resourceMap[state]!!
            else R.string.detailedState_IDLE

        init {
            resourceMap[DetailedState.IDLE] = R.string.detailedState_IDLE
            resourceMap[DetailedState.SCANNING] = R.string.detailedState_SCANNING
            resourceMap[DetailedState.CONNECTING] = R.string.detailedState_CONNECTING
            resourceMap[DetailedState.AUTHENTICATING] = R.string.detailedState_AUTHENTICATING
            resourceMap[DetailedState.OBTAINING_IPADDR] = R.string.detailedState_OBTAINING_IPADDR
            resourceMap[DetailedState.VERIFYING_POOR_LINK] = R.string.detailedState_VERIFYING_POOR_LINK
            resourceMap[DetailedState.CONNECTED] = R.string.detailedState_CONNECTED
            resourceMap[DetailedState.SUSPENDED] = R.string.detailedState_SUSPENDED
            resourceMap[DetailedState.DISCONNECTING] = R.string.detailedState_DISCONNECTING
            resourceMap[DetailedState.DISCONNECTED] = R.string.detailedState_DISCONNECTED
            resourceMap[DetailedState.FAILED] = R.string.detailedState_FAILED
        }

        @JvmField
        val CREATOR: Parcelable.Creator<WifiState> = Creator()
    }
}
