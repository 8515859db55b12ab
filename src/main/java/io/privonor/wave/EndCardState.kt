/*
 * A ViewState singleton with no fields that parcels as the int 1 and always unparcels to the same
 * object.
 */
package io.privonor.wave

import android.os.Parcel
import android.os.Parcelable

internal object EndCardState : ViewState {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    @Suppress("UNUSED")
    @JvmField
    val CREATOR = object : Parcelable.Creator<EndCardState> {
        override fun createFromParcel(parcel: Parcel): EndCardState {
            // Reads past the 1 written by writeToParcel without checking it.
            parcel.readInt()
            return EndCardState
        }

        override fun newArray(size: Int): Array<EndCardState?> {
            return arrayOfNulls(size)
        }
    }
}
