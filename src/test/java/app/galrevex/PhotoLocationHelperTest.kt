/*
 * Drives PhotoLocationHelper through the roles chosen by its constructor's integer: location
 * callbacks, binder requests, task listeners, session tracking, log routing, and client errors
 * with consent codes. Recording binders capture each transaction. A Tracker double records session
 * events as strings, and each log channel is tagged with its own name, so the ShadowLog output
 * shows which channel was used.
 */
package app.galrevex

import android.app.ActivityManager
import android.location.Location
import android.os.*
import android.util.Log
import com.google.android.gms.internal.location.c
import com.google.android.gms.location.*
import com.google.android.gms.tasks.*
import common.ServiceClient
import kotlinx.coroutines.*
import kotlinx.coroutines.CancellationException
import location.*
import measurement.*
import measurement.ConsentStatus.*
import measurement.LogLevel.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import remote.ServiceProxy
import java.io.IOException
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class PhotoLocationHelperTest {
    // Runs task listeners inline, so each assertion sees the result at once.
    private val direct = Executor { it.run() }

    /** Records each transaction's code, flags and what [read] takes from its data. */
    private class Service(val read: (Parcel) -> Any?) : Binder() {
        val got = mutableListOf<Any?>()
        /**
         * Returns the Boolean from addAll, which is true, so every call counts as handled.
         */
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
            got.addAll(listOf(code, flags, read(data)))
    }

    // Every channel prints at INFO and is tagged with its own name, so ShadowLog reveals which
    // channel logged.
    private fun ch(tag: String) = LogChannel(tag, Log.INFO)
    private val logs = object : Logs {
        override val debug = ch("debug")
        override val info = ch("info")
        override val verbose = ch("verbose")
        override val warning = ch("warning")
        override val error = ch("error")
        override val serviceError = ch("serviceError")
        override val internalError = ch("internalError")
        override val serviceWarning = ch("serviceWarning")
        override val internalWarning = ch("internalWarning")
    }

    // One object plays both tracker and event logger. events records resets, properties as origin
    // name=value, plain events with their params, and option events with their two flags.
    private inner class Tracker(var enabled: Boolean) : SessionTracker, EventLogger {
        val st = SessionState()
        val events = mutableListOf<String>()
        override val serviceContext = object : SessionTracker.ServiceContext {
            override fun isEnabled() = enabled
            override fun getSessionHandler() =
                object : SessionTracker.SessionHandler { override fun resetSession() { events += "reset" } }
        }
        override fun checkThread() = Unit
        override fun checkInitialized() = Unit
        override fun getState() = st
        override fun getLogs() = logs
        override fun getEventLogger() = this
        override fun setUserProperty(t: Long, v: Any?, o: String, name: String) { events += "$o $name=$v" }
        override fun logEvent(o: String, name: String, p: Bundle, t: Long) {
            events += "$o $name " + p.keySet().map { "$it=${p.get(it)}" }
        }
        override fun logEventWithOptions(o: String, name: String, p: Bundle, a: Boolean, b: Boolean, t: Long) {
            events += "$o $name $a $b"
        }
    }

    @Test
    fun dispatchCallbackNotifiesTheListenerOrTheRegistrationsTracker() {
        val payloads = listOf(DeviceOrientation(), LocationResult(), LocationAvailability())
        val seen = mutableListOf<Any>()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) { seen += result }
            override fun onLocationAvailability(availability: LocationAvailability) { seen += availability }
        }
        // Ids 6 to 8 hand the payload to the matching listener method; ids 9 and 10 ignore the
        // target and tell the registration's tracker that it was removed.
        PhotoLocationHelper(payloads[0], 6).dispatchCallback(DeviceOrientationListener { seen += it })
        PhotoLocationHelper(payloads[1], 7).dispatchCallback(callback)
        PhotoLocationHelper(payloads[2], 8).dispatchCallback(callback)
        val t = object : RemovalTracker { override fun onRemoved() { seen += "removed" } }
        PhotoLocationHelper(object : CallbackRegistration { override val tracker = t }, 9).dispatchCallback(null)
        PhotoLocationHelper(object : ListenerRegistration { override val tracker = t }, 10).dispatchCallback(null)
        assertEquals(payloads + "removed" + "removed", seen)
    }

    @Test
    fun dispatchRequestTransactsOrAsksTheLocationClientOrChecksSettings() {
        // The reader checks the interface token, then reads an int and the Location's latitude.
        val proxy = Service { it.enforceInterface("svc"); it.readInt() to Location.CREATOR.createFromParcel(it).latitude }
        val done = TaskCompletionSource<Any?>()
        // Id 0 writes the token, an int 1 and the Location, sends them one-way with code 1 on the
        // proxy's binder, and completes done successfully.
        PhotoLocationHelper(Location("gps").apply { latitude = 1.5 }, 0)
            .dispatchRequest(object : ServiceClient { override fun getRemoteService() = ServiceProxy("svc", proxy) }, done)
        assertEquals(listOf(1, IBinder.FLAG_ONEWAY, 1 to 1.5), proxy.got)
        assertTrue(done.task.isSuccessful)

        val calls = mutableListOf<Any?>()
        val service = Service {
            it.enforceInterface("loc")
            listOf(it.readInt(), it.readInt(), it.readInt(), it.readStrongBinder() is SettingsResultCallback, it.readString())
        }
        val client = object : LocationServiceClient {
            override fun getRemoteService() = LocationServiceProxy("loc", service)
            override fun getLastLocation(request: LastLocationRequest, tcs: TaskCompletionSource<Any?>) { calls += request }
            override fun removeGeofences(request: c, tcs: TaskCompletionSource<Any?>) { calls.add(request.ids) }
        }
        val tcs = TaskCompletionSource<Any?>()
        val last = LastLocationRequest()
        // Id 3 forwards the request to getLastLocation. Id 4 wraps a list of ids in a
        // removeGeofences request, and an empty list is rejected with IllegalArgumentException.
        PhotoLocationHelper(last, 3).dispatchRequest(client, tcs)
        PhotoLocationHelper(listOf("a", "b"), 4).dispatchRequest(client, tcs)
        assertEquals(listOf(last, listOf("a", "b")), calls)
        assertThrows(IllegalArgumentException::class.java) {
            PhotoLocationHelper(emptyList<String>(), 4).dispatchRequest(client, tcs)
        }
        // Id 2 sends code 63 one-way; its data holds three ints, a SettingsResultCallback binder
        // and a null string.
        PhotoLocationHelper(LocationSettingsRequest(true, false), 2).dispatchRequest(client, tcs)
        assertEquals(listOf(63, IBinder.FLAG_ONEWAY, listOf(1, 1, 0, true, null)), service.got)
    }

    // One already finished task per outcome: success with v, failure with IOException e, and
    // cancellation.
    private val outcomes = listOf(Tasks.forResult<Any?>("v"), Tasks.forException(IOException("e")), Tasks.forCanceled())

    @Test
    fun latchIsReleasedByAnyOutcomeAndOnCompleteResumesTheCoroutine() {
        for (task in outcomes) {
            val helper = PhotoLocationHelper()
            // The no-argument helper holds a CountDownLatch. Each task is already done, so exactly
            // one of the three listeners fires, and that call alone brings the count to zero.
            task.addOnSuccessListener(direct, helper).addOnFailureListener(direct, helper).addOnCanceledListener(direct, helper)
            assertEquals(0L, (helper.target as CountDownLatch).count)
        }
        // With a continuation and id 0, the helper acts as an OnCompleteListener that resumes the
        // coroutine with the result, with the exception, or with a CancellationException.
        suspend fun await(task: Task<Any?>): Any? =
            suspendCancellableCoroutine { task.addOnCompleteListener(direct, PhotoLocationHelper(it, 0)) }
        runBlocking {
            assertEquals("v", await(outcomes[0]))
            assertEquals("e", runCatching { await(outcomes[1]) }.exceptionOrNull()?.message)
            assertTrue(runCatching { await(outcomes[2]) }.exceptionOrNull() is CancellationException)
        }
        // Id 1 formats the held object inside angle brackets.
        assertEquals("<x>", PhotoLocationHelper("x", 1).toString())
    }

    @Test
    fun sessionsStartWhenExpiredAndEnabled() {
        val t = Tracker(enabled = false)
        val helper = PhotoLocationHelper(t, 0)
        t.st.lastSessionTime.set(1_000_000)
        // A call 60,000 ms after the last session time is well under the 1,800,000 ms timeout, so
        // only the time is updated and no start is pending.
        helper.trackSession(1_060_000, true)
        assertEquals(1_060_000L to false, t.st.lastSessionTime.get() to t.st.startNewSession.get())
        helper.trackSession(12_345_678, true) // expired but disabled: reset, the start stays pending
        assertTrue(t.st.startNewSession.get())
        t.enabled = true
        // Now enabled, with a start pending, this call starts a session: the id is the time in
        // seconds, so 12,400,000 ms gives 12400, set as _sid and logged with the _s event.
        helper.trackSession(12_400_000, true)
        t.st.referrer.set("ref")
        // startSession truncates 12,999,999 ms to 12999 and, because a referrer is now set, also
        // logs _ssr with that referrer as _ffr.
        helper.startSession(12_999_999)
        assertEquals(listOf("reset", "auto _sid=12400", "auto _s [_sid=12400]",
            "auto _sid=12999", "auto _s [_sid=12999]", "auto _ssr [_ffr=ref]"), t.events)
        assertEquals(12999L to false, t.st.sessionId.get() to t.st.startNewSession.get())

        val am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        // With the process importance at 400, the helper only marks a start as pending; at 100 it
        // starts a session at once, logging _sid and _s.
        for (importance in listOf(400, 100)) {
            val info = ActivityManager.RunningAppProcessInfo().also { it.pid = Process.myPid(); it.importance = importance }
            shadowOf(am).setProcesses(listOf(info))
            val s = Tracker(enabled = true)
            PhotoLocationHelper(s, 0).checkAppForeground()
            assertEquals(listOf(importance == 400, importance == 100), listOf(s.st.startNewSession.get(), s.events.size == 2))
        }
    }

    @Test
    fun logAtLevelPicksTheChannelAndTheOverload() {
        ShadowLog.reset()
        val helper = PhotoLocationHelper(object : LoggingComponent { override fun getLogs() = logs }, 0)
        // Errors and warnings go to the service channels when the service flag is set, to the
        // internal ones when neither flag is set, and to the plain error and warning channels when
        // only external is set.
        for ((service, external) in listOf(true to false, false to false, false to true)) {
            helper.logAtLevel(ERROR, "m", listOf<Any>(), service, external)
            helper.logAtLevel(WARN, "m", listOf<Any>(), service, external)
        }
        val levels = listOf(DEBUG, VERBOSE, INFO, INFO)
        // The argument count picks the overload, from one to three arguments; with four arguments
        // only the message is printed.
        for (n in 1..4) helper.logAtLevel(levels[n - 1], "m", (1..n).toList(), false, false)
        assertEquals(listOf("serviceError m", "serviceWarning m", "internalError m", "internalWarning m",
            "error m", "warning m", "debug m: 1", "verbose m: 1, 2", "info m: 1, 2, 3", "info m"),
            ShadowLog.getLogs().filter { it.msg.startsWith("m") }.map { "${it.tag} ${it.msg}" })
    }

    @Test
    fun clientErrorsAndConsentCodes() {
        val t = Tracker(enabled = true)
        // With no app name, the error is logged as an _err event with both option flags true;
        // naming an app throws IllegalStateException.
        PhotoLocationHelper(t, 0).handleClientError(null, "e", Bundle())
        assertEquals(listOf("auto _err true true"), t.events)
        assertThrows(IllegalStateException::class.java) { PhotoLocationHelper(t, 0).handleClientError("app", "e", Bundle()) }
        // Only single-character codes map to a status; x and the two-character 11 both give
        // UNINITIALIZED.
        assertEquals(listOf(POLICY, DENIED, GRANTED, UNINITIALIZED, UNINITIALIZED),
            listOf("+", "0", "1", "x", "11").map { PhotoLocationHelper.fromCode(it).target })
    }
}
