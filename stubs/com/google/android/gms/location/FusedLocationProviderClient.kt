// A plain stand-in for Google Play services (play-services-location), which these machines lack.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Answers the device's last known location: GPS first, then network; null when none is known. Without a
 * location permission it throws SecurityException, as the real client does.
 */
class FusedLocationProviderClient(private val context: Context) {
    val lastLocation: Task<Location>
        get() {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission")
            }
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Returned already complete, whereas the real client's task completes later.
            return Tasks.forResult(
                manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            )
        }
}
