/*
 * Bundles several unrelated jobs into one class: the integer kind picks the behaviour, and target
 * is cast to a different type in each method. Callers must pair each method with the target type
 * it expects. The task listeners need a CountDownLatch, onComplete needs a
 * CancellableContinuation, the session methods need a SessionTracker, createImageFile needs an
 * Activity and handleClientError needs an EventLogger. dispatchRequest passes work to a location
 * service client and settles the supplied TaskCompletionSource, either directly or through a
 * settings callback. checkAppForeground and trackSession read and write the tracker's session
 * state and both lead into startSession, while the companion functions are stateless photo, text
 * and location helpers.
 */
package app.galrevex

import api.CallbackDispatcher
import api.RequestDispatcher

import com.google.android.gms.common.internal.Preconditions
import android.os.Parcelable
import common.ServiceClient

import kotlinx.coroutines.CancellableContinuation

import location.CallbackRegistration
import location.ListenerRegistration
import location.LocationServiceClient
import location.LocationServiceProxy
import location.ParcelWriter
import location.SettingsResultCallback

import measurement.ClientErrorHandler
import measurement.ConsentCodes
import measurement.EventLogger
import measurement.LogChannel
import measurement.LogLevelSwitch
import measurement.LoggingComponent
import measurement.ServiceHost
import measurement.SessionTracker

import remote.ServiceProxy

import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task

import android.app.Activity
import android.app.ActivityManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import androidx.exifinterface.media.ExifInterface

import measurement.LogLevel
import com.google.android.gms.location.DeviceOrientation
import com.google.android.gms.location.DeviceOrientationListener
import com.google.android.gms.location.LastLocationRequest
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationSettingsRequest
import measurement.ConsentStatus

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch

// kind selects which role this instance plays and how target is interpreted.
class PhotoLocationHelper(val target: Any, val kind: Int) : CallbackDispatcher, OnSuccessListener<Any?>, RequestDispatcher,
    ClientErrorHandler, OnCompleteListener<Any?>, OnCanceledListener, OnFailureListener {

    /**
     * One-count latch: onCanceled, onSuccess and onFailure all count it down, so a waiter is released
     * by whichever outcome arrives first, and later calls have no further effect.
     */
    constructor() : this(CountDownLatch(1), 16)

    /**
     * Rejects a null host before the primary constructor stores it with kind 12; the also block
     * hands the host through unchanged.
     */
    constructor(service: ServiceHost) : this(service.also { Preconditions.checkNotNull(it) }, 12)

    /**
     * Kind 17 with an Activity target is the shape createImageFile relies on, since it casts
     * target to Activity.
     */
    constructor(activity: Activity) : this(activity, 17)

    /**
     * Kinds 6, 7 and 8 deliver the event stored in this.target to the listener passed in as
     * target. Kind 9 and every other kind ignore the argument and tell the stored registration's
     * tracker that it was removed. A kind that does not match the stored types fails with
     * ClassCastException.
     */
    override fun dispatchCallback(target: Any?) {
        when (kind) {
            6 -> (target as DeviceOrientationListener).onDeviceOrientationChanged(this.target as DeviceOrientation)
            9 -> (this.target as CallbackRegistration).tracker.onRemoved()
            7 -> (target as LocationCallback).onLocationResult(this.target as LocationResult)
            8 -> (target as LocationCallback).onLocationAvailability(this.target as LocationAvailability)
            else -> (this.target as ListenerRegistration).tracker.onRemoved()
        }
    }

    override fun onCanceled() {
        (target as CountDownLatch).countDown()
    }

    override fun onSuccess(result: Any?) = (target as CountDownLatch).countDown()


    /**
     * In every branch service is the client and callback is the TaskCompletionSource that receives
     * the outcome. Kind 0 writes the request straight into a binder call, kind 3 asks for the last
     * location, kind 4 removes geofences by id, and any other kind sends a location settings
     * check.
     */
    override fun dispatchRequest(service: Any?, callback: Any?) {
        when (kind) {
            0 -> {
                val serviceClient = service as ServiceClient
                val taskCompletionSource = callback as TaskCompletionSource<Any?>
                val client = serviceClient.getRemoteService() as ServiceProxy
                val data = Parcel.obtain()
                data.writeInterfaceToken(client.descriptor)
                val request = target as Parcelable?
                if (request == null) {
                    // The leading 1 or 0 tells the receiver whether a parcelable follows, which is
                    // how a null request is encoded.
                    data.writeInt(0)
                } else {
                    data.writeInt(1)
                    request.writeToParcel(data, 0)
                }
                try {
                    // The call is one-way and the reply parcel is null, so the task is
                    // completed with null without waiting for any result.
                    client.binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY)
                } finally {
                    // Recycling in finally returns the pooled parcel even when transact throws.
                    data.recycle()
                }
                taskCompletionSource.setResult(null)
            }
            3 -> {
                val taskCompletionSource = callback as TaskCompletionSource<Any?>
                (service as LocationServiceClient).getLastLocation(target as LastLocationRequest, taskCompletionSource)
            }
            4 -> {
                val taskCompletionSource = callback as TaskCompletionSource<Any?>
                val locationClient = service as LocationServiceClient
                val geofenceIds = target as List<*>
                // A null or empty id list is refused here with an exception before any request
                // object is built.
                Preconditions.checkNotNull(geofenceIds, "geofence can't be null.")
                Preconditions.checkArgument(geofenceIds.isNotEmpty(), "Geofences must contains at least one id.")
                val request = com.google.android.gms.internal.location.c(geofenceIds, null, "")
                locationClient.removeGeofences(request, taskCompletionSource)
            }
            else -> {
                val settingsRequest = target as LocationSettingsRequest?
                val taskCompletionSource = callback as TaskCompletionSource<Any?>
                val locationClient = service as LocationServiceClient
                // A null settings request fails here with IllegalArgumentException, before any
                // parcel is obtained.
                Preconditions.checkArgument(settingsRequest != null, "locationSettingsRequest can't be null")
                val client = locationClient.getRemoteService() as LocationServiceProxy
                // The callback wraps taskCompletionSource and its binder goes into the parcel, so
                // the outcome comes back through it, not through this method, which returns right
                // after the one-way send.
                val callback = SettingsResultCallback(taskCompletionSource)
                val data = client.obtainData()
                // Binder data must be read in the order it is written: request, then callback
                // binder, then a null string.
                ParcelWriter.writeParcelable(data, settingsRequest)
                data.writeStrongBinder(callback.asBinder())
                data.writeString(null)
                client.transactOneway(63, data)
            }
        }
    }
    override fun onFailure(exception: Exception) {
        (target as CountDownLatch).countDown()

    }

    @Throws(IOException::class)
    fun createImageFile(): File {
        Log.d("ANON PhotoUtils", "Creating")
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val fileName = "JPEG_${timeStamp}_"
        val storageDir = Environment.DIRECTORY_PICTURES + "/GalreVex/"
        return File.createTempFile(fileName, ".jpg", (target as Activity).getExternalFilesDir(storageDir))
    }

    /**
     * Acts only once the session has expired: it then raises the new-session flag. It starts a
     * session at once only if this process is in the foreground; otherwise the flag stays set for
     * a later trackSession call to act on.
     */
    fun checkAppForeground() {
        val helper = target as SessionTracker
        helper.checkThread()
        if (!helper.getState().isSessionExpired(System.currentTimeMillis())) {
            return
        }
        helper.getState().startNewSession.set(true)
        val runningAppProcessInfo = ActivityManager.RunningAppProcessInfo()
        // getMyMemoryState fills the passed object for the calling process, which gives its
        // importance without listing all processes.
        ActivityManager.getMyMemoryState(runningAppProcessInfo)
        if (runningAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return
        }
        helper.getLogs().verbose.logMessage("Detected application was in foreground")
        startSession(System.currentTimeMillis())
    }

    /**
     * The expiry check runs before lastSessionTime is overwritten with timeMillis. On expiry the
     * flag is raised and the session handler is reset first. Any pending flag, whether set here or
     * earlier by checkAppForeground, leads to startSession with the same time.
     */
    fun trackSession(timeMillis: Long, flag: Boolean) {
        val helper = target as SessionTracker
        helper.checkThread()
        helper.checkInitialized()
        if (helper.getState().isSessionExpired(timeMillis)) {
            helper.getState().startNewSession.set(true)
            helper.serviceContext.getSessionHandler().resetSession()
        }
        helper.getState().lastSessionTime.set(timeMillis)
        if (helper.getState().startNewSession.get()) {
            startSession(timeMillis)
        }
    }

    fun logAtLevel(level: LogLevel, message: String, args: List<*>, isService: Boolean, isExternal: Boolean) {
        // caseOf maps the level's ordinal to a branch: 1 debug, 2 error, 3 warning, 4 verbose,
        // anything else info. For errors and warnings, isService picks the service channel;
        // otherwise isExternal chooses the plain channel over the internal one.
        val levelCase = LogLevelSwitch.caseOf[level.ordinal]
        val component = target as LoggingComponent
        val channel: LogChannel = when (levelCase) {
            1 -> component.getLogs().debug
            2 -> {
                val logs = component.getLogs()
                if (isService) logs.serviceError else if (!isExternal) logs.internalError else logs.error
            }
            3 -> {
                val logs = component.getLogs()
                if (isService) logs.serviceWarning else if (!isExternal) logs.internalWarning else logs.warning
            }
            4 -> component.getLogs().verbose
            else -> component.getLogs().info
        }
        // The number of arguments selects the matching log overload
        when (args.size) {
            // Up to three arguments are passed on; with none or more than three, only the message
            // is logged. The three-argument overload takes the message first, unlike the other
            // two.
            1 -> channel.logWithArg(args[0], message)
            2 -> channel.logWithTwoArgs(args[0], message, args[1])
            3 -> channel.logWithThreeArgs(message, args[0], args[1], args[2])
            else -> channel.logMessage(message)
        }
    }

    /**
     * Returns without touching the new-session flag when the service context is disabled.
     * Otherwise the id is the start time in whole seconds, e.g. 125999 ms gives 125. It is stored
     * as the _sid user property and in state, the flag is cleared, and an _s event carrying _sid
     * is logged. A non-empty stored referrer adds an _ssr event holding it under _ffr.
     */
    fun startSession(timeMillis: Long) {
        val helper = target as SessionTracker
        helper.checkThread()
        if (!helper.serviceContext.isEnabled()) {
            return
        }
        helper.getState().lastSessionTime.set(timeMillis)
        this.run {
            // The log records time since boot, not timeMillis.
            val elapsedRealtime = SystemClock.elapsedRealtime()
            helper.getLogs().verbose.logWithArg(elapsedRealtime, "Session started, time")
        }
        val sessionId: Long = timeMillis / 1000
        helper.getEventLogger().setUserProperty(timeMillis, sessionId, "auto", "_sid")
        helper.getState().sessionId.set(sessionId)
        helper.getState().startNewSession.set(false)
        val bundle = Bundle()
        bundle.putLong("_sid", sessionId)
        helper.getEventLogger().logEvent("auto", "_s", bundle, timeMillis)
        var referrer: String? = helper.getState().referrer.get()
        if (!TextUtils.isEmpty(referrer)) {
            val bundle = Bundle()
            bundle.putString("_ffr", referrer)
            helper.getEventLogger().logEvent("auto", "_ssr", bundle, timeMillis)
        }
    }

    /**
     * Bridges a Task into a coroutine. An exception resumes with failure, a cancelled task cancels
     * the continuation, and otherwise the result resumes it. The checks come first because reading
     * result from a failed or cancelled task throws.
     */
    override fun onComplete(task: Task<Any?>) {
        val exception: Exception? = task.exception
        if (exception == null) {
            if (task.isCanceled) {
                (target as CancellableContinuation<Any?>).cancel(null)
                return
            }
            val obj: Any? = task.result
            return (target as CancellableContinuation<Any?>).resumeWith(Result.success(obj))
        }
        return (target as CancellableContinuation<Any?>).resumeWith(Result.failure(exception))
    }

    override fun toString(): String {
        // Kind 1 treats target as a String, so "abc" prints as <abc>; other kinds use the default
        // Object form.
        if (kind == 1) {
            return "<" + (target as String) + ">"
        }
        return super.toString()
    }

    override fun handleClientError(app: String?, err: String, msg: Bundle) {
        val helper = target as EventLogger
        // Only a null or empty app is accepted; any other value throws before anything is logged.
        if (!TextUtils.isEmpty(app)) {
            throw IllegalStateException("Unexpected call on client side")
        }
        helper.logEventWithOptions("auto", "_err", msg, true, true, System.currentTimeMillis())
    }

    companion object {
        @JvmStatic
        fun getTextHeight(text: String, paint: Paint): Int {
            // Trailing empty lines are not counted
            val lines: Array<String> = Regex("\n").split(text).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Each line counts textSize plus 10, then the sum is truncated: three lines at
            // textSize 24.5 give 3 * 34 = 102. Blank lines inside the text still count, and an
            // empty string yields 0.
            val textLines: Int = lines.size
            return textLines * (paint.textSize + 10).toInt()
        }

        @JvmStatic
        fun formatLocationInfo(location: Location): Pair<String, String> {
            // Formats the current time, not the location's fix time; the replaces upper-case am
            // and pm markers where the locale prints them in lower case.
            val localDateTime: String = run {
                val formatter: SimpleDateFormat =
                    SimpleDateFormat("MMM dd, yyyy, hh:mm a z", Locale.getDefault())
                val datetime: Date = Date()
                val formatted: String = formatter.format(datetime)
                return@run formatted.replace("am", "AM").replace("pm", "PM")
            }
            val llstring: String =
                run {
                    val builder: StringBuilder = StringBuilder()
                    // The format uses the default locale, so the decimal separator may be a comma;
                    // latitude 51.5 gives Lat: 51.500000.
                    val latst: String = String.format("%.6f", location.latitude)
                    val lonst: String = String.format("%.6f", location.longitude)
                    builder.append("Lat: ")
                    builder.append(latst)
                    builder.append(", Long: ")
                    builder.append(lonst)
                    builder.toString()
                }
            return Pair(localDateTime, llstring)
        }

        @JvmStatic
        fun rotateBitmapByExif(imagePath: String, bitmap: Bitmap): Bitmap? {
            try {
                val exif: ExifInterface = ExifInterface(imagePath)
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)
                val matrix = Matrix()
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90F)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180F)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270F)
                    else -> return bitmap // No rotation needed
                }
                // Return the rotated bitmap
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            } catch (e: IOException) {
                Log.e("ANON", "Error reading Exif data from image", e)
                return null
            }
        }

        @JvmStatic
        fun fromCode(code: String): PhotoLocationHelper {
            // Only a one-character code is decoded; an empty or longer code gives UNINITIALIZED.
            // The status becomes the target of a kind 11 instance.
            val status: ConsentStatus = if (TextUtils.isEmpty(code) || code.length > 1) {
                ConsentStatus.UNINITIALIZED
            } else {
                ConsentCodes.fromChar(code[0])
            }
            return PhotoLocationHelper(status, 11)
        }
    }
}
