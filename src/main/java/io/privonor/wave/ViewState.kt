package io.privonor.wave

import android.os.Parcelable
import java.io.Serializable

/**
 * Marker for view states; implementations must support both serialization mechanisms.
 */
interface ViewState : Serializable, Parcelable
