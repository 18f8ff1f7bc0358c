/*
 * Extends ServiceClient with the two location calls a request can be sent through. Each call is
 * given the TaskCompletionSource that stands for its outcome.
 */
package location

import com.google.android.gms.internal.location.c
import com.google.android.gms.location.LastLocationRequest
import com.google.android.gms.tasks.TaskCompletionSource
import common.ServiceClient

/** The location client a request is sent through; the caller supplies it. */
interface LocationServiceClient : ServiceClient {
    fun getLastLocation(request: LastLocationRequest, tcs: TaskCompletionSource<Any?>)

    fun removeGeofences(request: c, tcs: TaskCompletionSource<Any?>)
}
