// A plain stand-in for Google Play services (play-services-location), which these machines lack.
package com.google.android.gms.location

fun interface DeviceOrientationListener {
    fun onDeviceOrientationChanged(orientation: DeviceOrientation)
}
