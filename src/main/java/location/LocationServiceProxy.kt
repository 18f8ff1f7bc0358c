/*
 * Makes one-way binder calls: obtainData starts a parcel with the interface token, the caller
 * writes its arguments, then transactOneway sends the parcel without waiting for a reply.
 */
package location

import android.os.IBinder
import android.os.Parcel
import remote.ServiceProxy

class LocationServiceProxy(descriptor: String, binder: IBinder) : ServiceProxy(descriptor, binder) {
    fun obtainData(): Parcel {
        val data = Parcel.obtain()
        data.writeInterfaceToken(descriptor)
        return data
    }

    fun transactOneway(code: Int, data: Parcel) {
        try {
            binder.transact(code, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            // The parcel is recycled even if transact throws, so the caller must not reuse data.
            data.recycle()
        }
    }
}
