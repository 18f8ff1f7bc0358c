/*
 * Writes an optional parcelable as a presence flag followed by its fields, which the reader must
 * unpack in that order.
 */
package location

import android.os.Parcel
import android.os.Parcelable

object ParcelWriter {
    /** A 0 or 1 presence flag, then the parcelable when there is one. */
    @JvmStatic
    fun writeParcelable(data: Parcel, parcelable: Parcelable?) {
        if (parcelable == null) {
            data.writeInt(0)
        } else {
            data.writeInt(1)
            parcelable.writeToParcel(data, 0)
        }
    }
}
