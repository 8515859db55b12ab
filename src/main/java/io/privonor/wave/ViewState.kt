/*
 * Sealed view-state type that both Java serialization and Android parcels can carry.
 */
package io.privonor.wave

import android.os.Parcelable
import java.io.Serializable

sealed interface ViewState : Serializable, Parcelable
