/*
 * Parcelable view state that holds one CreativeFormat. It is written as the enum's name and
 * rebuilt through CREATOR.
 */
package io.privonor.wave

import android.os.Parcel
import android.os.Parcelable

internal data class MainViewState(val viewType: CreativeFormat) : ViewState, Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(viewType.name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MainViewState> =
            object : Parcelable.Creator<MainViewState> {
                override fun createFromParcel(source: Parcel): MainViewState {
                    // A null string fails at !!. A name that is not in CreativeFormat makes
                    // valueOf throw IllegalArgumentException.
                    return MainViewState(CreativeFormat.valueOf(source.readString()!!))
                }

                override fun newArray(size: Int): Array<MainViewState?>? {
                    return arrayOfNulls(size)
                }
            }
    }
}
