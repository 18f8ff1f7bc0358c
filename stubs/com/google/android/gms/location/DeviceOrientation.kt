// A plain stand-in for Google Play services (play-services-location), which these machines lack.
package com.google.android.gms.location

/**
 * Holds no data, unlike the real class, which reports heading.
 */
class DeviceOrientation
