/*
 * Receives the location service's settings-check answer as a binder call and turns it into the
 * outcome of tcs.
 */
package location

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * The binder the location service answers a settings check on: its reply (a presence flag and the
 * status) completes tcs with the status, or fails it with an ApiException.
 */
class SettingsResultCallback(private val tcs: TaskCompletionSource<Any?>) : Binder(), IInterface {
    init {
        // Attaching the descriptor lets queryLocalInterface with DESCRIPTOR return this object
        // within the same process.
        attachInterface(this, DESCRIPTOR)
    }

    override fun asBinder(): IBinder = this

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != IBinder.FIRST_CALL_TRANSACTION) {
            // Other codes, such as the platform's own interface queries, go to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags)
        }
        // Throws SecurityException when the caller's interface token differs from DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR)
        val status = data.readTypedObject(Status.CREATOR)
        TaskUtil.setResultOrApiException(status, status, tcs)
        return true
    }

    companion object {
        const val DESCRIPTOR = "com.google.android.gms.location.internal.ISettingsCallbacks"
    }
}
