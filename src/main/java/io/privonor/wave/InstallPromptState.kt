package io.privonor.wave

import android.os.Parcel
import android.os.Parcelable

/**
 * Carries no data. Every unparcel returns the object, so reference equality holds after a round
 * trip.
 */
internal object InstallPromptState : ViewState, Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Writes one int, which createFromParcel reads and discards.
        out.writeInt(1)
    }

    @JvmField
        val CREATOR = object : Parcelable.Creator<InstallPromptState> {
            override fun createFromParcel(parcel: Parcel): InstallPromptState {
                // the stored value is ignored; the singleton instance is returned
                parcel.readInt()
                return InstallPromptState
            }

            override fun newArray(size: Int): Array<InstallPromptState?> = arrayOfNulls(size)
        }
}
