package remote

import android.os.IBinder

/** A remote service: its interface descriptor and the binder that reaches it. */
open class ServiceProxy(val descriptor: String, val binder: IBinder)
