// A plain stand-in for Google Play services (play-services-location), which these machines lack.
package com.google.android.gms.internal.location

import android.app.PendingIntent

/** A geofence removal request: by ids, or by pending intent. */
class c(val ids: List<*>, val pendingIntent: PendingIntent?, val tag: String)
