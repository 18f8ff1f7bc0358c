// A plain stand-in for Google Play services (play-services-location), which these machines lack.
package com.google.android.gms.location

import android.os.Parcel
import android.os.Parcelable

/**
 * Carries only two flags; the real one also lists location requests.
 */
class LocationSettingsRequest(val alwaysShow: Boolean, val needBle: Boolean) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (alwaysShow) 1 else 0)
        dest.writeInt(if (needBle) 1 else 0)
    }
}
