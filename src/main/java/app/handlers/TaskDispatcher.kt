package app.handlers

import P.Y_2

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.constraintlayout.core.state.Interpolator
import androidx.constraintlayout.core.state.Transition
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped.Reason
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.canvas.CanvasCompat
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.crashlytics.internal.common.Utils
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent
import com.quadetec.photolocationapp.MainActivity
import com.quadetec.photolocationapp.R

import java.util.HashMap
import java.util.concurrent.CountDownLatch

// kind selects which callback body runs; target is the object that body acts on.
class TaskDispatcher(
    val target: Any,
    val kind: Int
) : S.d, Interpolator, InputConnectionCompat.OnCommitContentListener,
    AccessibilityViewCommand, CanvasCompat.CanvasOperation, Deferred.DeferredHandler, S.b, e.c, p.a_2, o.h_2 {

    /**
     * Each kind runs its own body. Kinds 11, 12 and 13 expect the store as target, or a holder of
     * it for 11. Any other kind expects an n.k_2.
     */
    override fun a(): Any? {
        when (kind) {
            11 -> {
                val store = (target as n.i_2).i as o.j_2
                val database: SQLiteDatabase = store.a()
                // The delete and the timestamp update commit together. If either throws,
                // setTransactionSuccessful is never reached and endTransaction rolls both back.
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.m.a())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            12 -> {
                val store = target as o.j_2
                val holder = Y_2(3)
                val map = HashMap<Any?, Any?>()
                val database: SQLiteDatabase = store.a()
                database.beginTransaction()
                val metrics: k.a_2
                try {
                    // The cast result is read inside the transaction and returned only after it
                    // has committed.
                    metrics = o.j_2.h(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ),
                        androidx.transition.a_2(store, map, holder, 4)
                    ) as k.a_2
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return metrics
            }
            13 -> {
                val store = target as o.j_2
                // Rows older than this cutoff are expired. For example, if store.m.a() gives
                // 1,000,000 and store.o.d is 600,000, rows with timestamp_ms below 400,000 go.
                val cutoff = store.m.a() - store.o.d
                val database: SQLiteDatabase = store.a()
                database.beginTransaction()
                val deleted: Int
                try {
                    // One args array serves both the count query and the delete, so both use the
                    // same cutoff. Counting first, in the same transaction, keeps the reported
                    // counts matched to the rows removed.
                    val args = arrayOf(cutoff.toString())
                    o.j_2.h(
                        database.rawQuery(
                            "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                            args
                        ),
                        TaskDispatcher(store, 15)
                    )
                    deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // This is the number of event rows deleted; it is 0 when nothing is older than the
                // cutoff.
                return deleted
            }
            else -> {
                val owner = target as n.k_2
                val database: SQLiteDatabase = (owner.b as o.j_2).a()
                database.beginTransaction()
                val list: List<*>
                try {
                    // DISTINCT returns each transport context once, however many events it has.
                    // Contexts with no events are left out.
                    list = o.j_2.h(
                        database.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf<String>()
                        ),
                        androidx.constraintlayout.core.state.a_2(16)
                    ) as List<*>
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // The loop runs after endTransaction, so these calls are outside the database
                // transaction.
                for (item in list) {
                    owner.c.a(item as h.q_2, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Kind 10 forwards a SessionEvent. Every other kind treats input as the cursor from the
     * COUNT(*)/transport_name query built by kind 13.
     */
    override fun apply(input: Any?): Any? {
        when (kind) {
            10 -> return EventGDTLogger.a(target as EventGDTLogger, input as SessionEvent)
            else -> {
                val cursor = input as Cursor
                val store = target as o.j_2
                // Column 0 is COUNT(*) and column 1 is transport_name, matching that SELECT order.
                // An empty cursor makes no calls.
                while (cursor.moveToNext()) {
                    val count = cursor.getInt(0)
                    val transportName = cursor.getString(1)
                    store.e(count, Reason.MESSAGE_TOO_OLD, transportName)
                }
                return null
            }
        }
    }

    override fun getInterpolation(f: Float): Float {
        return Transition.d(target as String, f)
    }

    /**
     * Kind 6 expects a CrashlyticsNativeComponentDeferredProxy target. Any other kind expects a
     * CrashlyticsRemoteConfigListener.
     */
    override fun handle(provider: Provider) {
        when (kind) {
            6 -> CrashlyticsNativeComponentDeferredProxy.b(target as CrashlyticsNativeComponentDeferredProxy, provider)
            else -> RemoteConfigDeferredProxy.a(target as CrashlyticsRemoteConfigListener, provider)
        }
    }

    override fun onCommitContent(compat: InputContentInfoCompat, i: Int, bundle: Bundle?): Boolean {
        return InputConnectionCompat.a(target as View, compat, i, bundle)
    }

    /**
     * The photo button is enabled only when the task succeeds with a non-null location. A null
     * location shows the error layout. A failed task is only logged, leaving the button and error
     * layout as they were.
     */
    override fun onComplete(task: S.h_2) {
        val activity1 = target as MainActivity

        if (task.f()) {
            activity1.lastLocation = task.d() as Location?
            if (activity1.lastLocation != null) {
                Log.d(
                    activity1.logTag,
                    "Location: " + activity1.lastLocation!!.getLatitude() + " " + activity1.lastLocation!!.getLongitude()
                )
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
                "Task failed: " + task.c()
            )
        }
    }

    override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        return BottomSheetDragHandleView.a(target as BottomSheetDragHandleView, view, arguments)
    }

    /**
     * Kind 4 expects a MaskableFrameLayout target. Any other kind expects a NavigationView.
     */
    override fun run(canvas: Canvas) {
        when (kind) {
            4 -> MaskableFrameLayout.b(target as MaskableFrameLayout, canvas)
            else -> NavigationView.a(target as NavigationView, canvas)
        }
    }

    /**
     * Kind 8 expects a SessionReportingCoordinator target. Any other kind expects a
     * CountDownLatch.
     */
    override fun then(task: S.h_2): Any? {
        return when (kind) {
            8 -> SessionReportingCoordinator.b(target as SessionReportingCoordinator, task)
            else -> Utils.b(target as CountDownLatch, task)
        }
    }
}
