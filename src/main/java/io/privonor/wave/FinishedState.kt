/*
 * Terminal view state as a Parcelable singleton: writeToParcel writes one int, and the creator
 * reads that int back and returns the same object, so restoring never creates another instance.
 */
package io.privonor.wave

import android.os.Parcel
import android.os.Parcelable

internal object FinishedState : ViewState {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    @Suppress("UNUSED")
    @JvmField
    val CREATOR = object : Parcelable.Creator<FinishedState> {
        override fun createFromParcel(parcel: Parcel): FinishedState {
            parcel.readInt()
            return FinishedState
        }

        override fun newArray(size: Int): Array<FinishedState?> {
            return arrayOfNulls(size)
        }
    }
}
