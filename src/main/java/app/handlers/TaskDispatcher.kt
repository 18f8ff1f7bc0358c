/*
 * Bundles many unrelated callback bodies into one class. Each interface method casts target to the
 * type it needs and, where several kinds share a method, branches on kind. The database bodies in
 * execute open a transaction, run their queries or deletes, and mark success only if nothing
 * threw. They always end the transaction, so any failure rolls the work back. Kind 13 builds a
 * second instance with kind 15, which reads per-transport counts through apply before rows are
 * deleted. Several bodies reach non-public members of library classes by reflection, so a renamed
 * member shows up as a runtime exception rather than a compile error.
 */
package app.handlers

import android.content.ClipData
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo

import androidx.constraintlayout.core.motion.utils.Easing
import androidx.constraintlayout.core.state.Interpolator
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

import com.google.android.datatransport.Transformer
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped.Reason
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.canvas.CanvasCompat
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.remoteconfig.interop.FirebaseRemoteConfigInterop
import com.quadetec.photolocationapp.MainActivity
import com.quadetec.photolocationapp.R
import eventstore.ClientMetricsReader
import eventstore.DatabaseFunction
import eventstore.SqlEventStore
import eventstore.TransportContextReader
import upload.EventUploader
import upload.UploadRescheduler

import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

// kind selects which callback body runs; target is the object that body acts on.
class TaskDispatcher(
    val target: Any,
    val kind: Int
) : OnCompleteListener<Any?>, Interpolator, InputConnectionCompat.OnCommitContentListener,
    AccessibilityViewCommand, CanvasCompat.CanvasOperation, Deferred.DeferredHandler<Any?>, Continuation<Any?, Any?>,
    Transformer<Any?, Any?>, SynchronizationGuard.CriticalSection<Any?>, DatabaseFunction {

    /**
     * Each kind runs its own body. Kinds 11, 12 and 13 expect the store as target, or a holder of
     * it for 11. Any other kind expects an UploadRescheduler.
     */
    override fun execute(): Any? {
        // A target of the wrong type for the chosen kind throws ClassCastException before any
        // transaction starts.
        when (kind) {
            11 -> {
                val store = (target as EventUploader).metricsStore
                val database: SQLiteDatabase = store.database()
                database.beginTransaction()
                try {
                    // Both statements run in one transaction, so dropped-event rows are cleared
                    // only if the upload time is also stamped.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    // The UPDATE has no WHERE clause, so it sets last_metrics_upload_ms on every
                    // row of global_log_event_state.
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.time)
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            12 -> {
                val store = target as SqlEventStore
                val builder = ClientMetrics.newBuilder()
                val map = HashMap<Any?, Any?>()
                val database: SQLiteDatabase = store.database()
                database.beginTransaction()
                val metrics: ClientMetrics
                try {
                    // ClientMetricsReader fills map and builder from the rows. The result is cast
                    // to ClientMetrics, so any other result type throws here, inside the
                    // transaction, and rolls it back.
                    metrics = SqlEventStore.tryWithCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ),
                        ClientMetricsReader(store, map, builder)
                    ) as ClientMetrics
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return metrics
            }
            13 -> {
                val store = target as SqlEventStore
                // Rows older than this cutoff are expired. For example, if store.clock.time gives
                // 1,000,000 and store.config.cleanUpAge is 600,000, rows with timestamp_ms below 400,000 go.
                val cutoff = store.clock.time - store.config.cleanUpAge
                val database: SQLiteDatabase = store.database()
                database.beginTransaction()
                val deleted: Int
                try {
                    val args = arrayOf(cutoff.toString())
                    // Counts are read before the delete and in the same transaction, so they match
                    // the rows about to be removed. Reversing the order would find nothing to
                    // count.
                    SqlEventStore.tryWithCursor(
                        database.rawQuery(
                            "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                            args
                        ),
                        TaskDispatcher(store, 15)
                    )
                    // delete returns the number of removed rows, and that number becomes the
                    // method's result.
                    deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return deleted
            }
            else -> {
                val owner = target as UploadRescheduler
                val database: SQLiteDatabase = owner.store.database()
                database.beginTransaction()
                val list: List<*>
                try {
                    // The join keeps only contexts that still have at least one event, and
                    // distinct keeps a context with many events from appearing more than once.
                    list = SqlEventStore.tryWithCursor(
                        database.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf<String>()
                        ),
                        TransportContextReader()
                    ) as List<*>
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Scheduling runs after the transaction has ended. An empty list schedules
                // nothing.
                for (item in list) {
                    owner.scheduler.schedule(item as TransportContext, 1, false)
                }
                return null
            }
        }
    }

    override fun apply(input: Any?): Any? {
        when (kind) {
            // getDeclaredMethod searches only the target's own class, not its superclasses. A
            // missing SessionEvent class or encode method therefore throws at call time, and the
            // encoded result is returned unchanged.
            10 -> return target.javaClass.getDeclaredMethod("encode", Class.forName("com.google.firebase.sessions.SessionEvent"))
                .apply { isAccessible = true }.invoke(target, input)
            else -> {
                // This is the cursor function for kind 13. Each row holds a count and a transport
                // name, and each row is recorded as MESSAGE_TOO_OLD drops for that transport.
                val cursor = input as Cursor
                val store = target as SqlEventStore
                while (cursor.moveToNext()) {
                    val count = cursor.getInt(0)
                    val transportName = cursor.getString(1)
                    store.recordDroppedEvents(count.toLong(), Reason.MESSAGE_TOO_OLD, transportName)
                }
                return null
            }
        }
    }

    override fun getInterpolation(f: Float): Float {
        // target holds the easing text, and the interpolator is looked up again on every call.
        // kind is not used here.
        return Easing.getInterpolator(target as String).get(f.toDouble()).toFloat()
    }

    override fun handle(provider: Provider<Any?>) {
        // Kind 6 fills the native component reference. Any other kind subscribes the listener in
        // target to rollout state under the name firebase.
        when (kind) {
            // Writes the provider's value into the proxy's private AtomicReference, replacing
            // whatever it held before.
            6 -> (CrashlyticsNativeComponentDeferredProxy::class.java.getDeclaredField("availableNativeComponent")
                .apply { isAccessible = true }.get(target as CrashlyticsNativeComponentDeferredProxy) as AtomicReference<Any?>)
                .set(provider.get())
            else -> (provider.get() as FirebaseRemoteConfigInterop)
                .registerRolloutsStateSubscriber("firebase", target as CrashlyticsRemoteConfigListener)
        }
    }

    override fun onCommitContent(compat: InputContentInfoCompat, i: Int, bundle: Bundle?): Boolean {
        var extras = bundle
        // Content carrying the read-URI grant flag needs a permission request first. If that
        // request throws, the content is refused by returning false.
        if (i and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
            try {
                compat.requestPermission()
            } catch (e: Exception) {
                return false
            }
            // The incoming bundle is copied, so adding the extra does not change the caller's
            // bundle. A null bundle is replaced by a new empty one.
            extras = if (bundle == null) Bundle() else Bundle(bundle)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", compat.unwrap() as Parcelable)
        }
        val clip = ClipData(compat.description, ClipData.Item(compat.contentUri))
        val payload = ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
            .setLinkUri(compat.linkUri).setExtras(extras).build()
        // performReceiveContent returns the part not consumed, so true means the view in target
        // took all of the content.
        return ViewCompat.performReceiveContent(target as View, payload) == null
    }

    override fun onComplete(task: Task<Any?>) {
        val activity1 = target as MainActivity

        // On failure only the exception is logged, and the button and error layout keep their
        // current state.
        if (task.isSuccessful) {
            activity1.lastLocation = task.result as Location?
            if (activity1.lastLocation != null) {
                Log.d(
                    activity1.logTag,
                    "Location: " + activity1.lastLocation!!.getLatitude() + " " + activity1.lastLocation!!.getLongitude()
                )
                // takePhotoButton must be non-null. The camera button becomes clickable and
                // enabled only once a location is known.
                activity1.takePhotoButton!!.setClickable(true)
                activity1.takePhotoButton!!.setEnabled(true)
                activity1.takePhotoButton!!.setImageResource(R.drawable.baseline_camera_24)
            } else {
                Log.d(
                    activity1.logTag,
                    "Location is null"
                )
                activity1.errorLayout!!.setVisibility(View.VISIBLE)
            }
        } else {
            Log.d(
                activity1.logTag,
                "Task failed: " + task.exception
            )
        }
    }

    override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        // The view and arguments are ignored; the action is always a click on the drag handle in
        // target.
        return (target as BottomSheetDragHandleView).performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null)
    }

    override fun run(canvas: Canvas) {
        when (kind) {
            // Kind 4 expects a MaskableFrameLayout and any other kind a NavigationView. Both draw
            // their children onto the given canvas through the reflected method.
            4 -> dispatchDraw.invoke(target as MaskableFrameLayout, canvas)
            else -> dispatchDraw.invoke(target as NavigationView, canvas)
        }
    }

    override fun then(task: Task<Any?>): Any? {
        // Kind 8 hands the task to the coordinator's non-public onReportSendComplete. Any other
        // kind counts down the latch in target once and returns null, whether or not the task
        // succeeded.
        return when (kind) {
            8 -> SessionReportingCoordinator::class.java.getDeclaredMethod("onReportSendComplete", Task::class.java)
                .apply { isAccessible = true }.invoke(target as SessionReportingCoordinator, task)
            else -> {
                (target as CountDownLatch).countDown()
                null
            }
        }
    }

    /**
     * The method is looked up and made accessible once, when the companion is first used, and
     * every instance's run shares it.
     */
    private companion object {
        // ViewGroup.dispatchDraw is protected.
        val dispatchDraw = ViewGroup::class.java.getDeclaredMethod("dispatchDraw", Canvas::class.java)
            .apply { isAccessible = true }
    }
}
