/*
 * Turns stored dropped-event counts into a ClientMetrics report. apply groups the cursor's rows by
 * log source in the shared map and adds one LogSourceMetrics per source to builder. It then reads
 * the window start from global_log_event_state and ends the window at the store clock's current
 * time. Storage figures come from the database file's size on disk and the database's maximum
 * size, and the app namespace is the package name.
 */
package eventstore

import android.database.Cursor
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics
import com.google.android.datatransport.runtime.firebase.transport.GlobalMetrics
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.firebase.transport.LogSourceMetrics
import com.google.android.datatransport.runtime.firebase.transport.StorageMetrics
import com.google.android.datatransport.runtime.firebase.transport.TimeWindow
import java.io.File

/**
 * Reads the log_event_dropped cursor (log_source, reason, events_dropped_count) into map, by log
 * source, and builds the ClientMetrics for the window since the last metrics upload.
 */
class ClientMetricsReader(
    val store: SqlEventStore,
    val map: HashMap<Any?, Any?>,
    val builder: ClientMetrics.Builder
) : DatabaseFunction {
    override fun apply(input: Any?): Any? {
        val cursor = input as Cursor
        while (cursor.moveToNext()) {
            // Maps the stored reason number back to its enum; first throws NoSuchElementException
            // when no reason carries that number.
            val reason = LogEventDropped.Reason.values().first { it.number == cursor.getInt(1) }
            @Suppress("UNCHECKED_CAST")
            (map.getOrPut(cursor.getString(0)) { ArrayList<LogEventDropped>() } as MutableList<LogEventDropped>)
                .add(LogEventDropped.newBuilder().setEventsDroppedCount(cursor.getLong(2)).setReason(reason).build())
        }
        // Every entry in map becomes one LogSourceMetrics, so rows (a,1,5), (a,2,3), (b,1,2) give
        // source a with two drops and source b with one.
        for ((source, drops) in map) {
            @Suppress("UNCHECKED_CAST")
            builder.addLogSourceMetrics(
                LogSourceMetrics.newBuilder().setLogSource(source as String)
                    .setLogEventDroppedList(drops as List<LogEventDropped>).build()
            )
        }
        val database = store.database()
        // The table is seeded with one row when the database is created, and only the first row is
        // read as the window start.
        val start = SqlEventStore.tryWithCursor(
            database.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", arrayOf())
        ) { (it as Cursor).moveToNext(); it.getLong(0) } as Long
        return builder
            .setWindow(TimeWindow.newBuilder().setStartMs(start).setEndMs(store.clock.time).build())
            .setGlobalMetrics(
                GlobalMetrics.newBuilder().setStorageMetrics(
                    StorageMetrics.newBuilder().setCurrentCacheSizeBytes(File(database.path).length())
                        .setMaxCacheSizeBytes(database.maximumSize).build()
                ).build()
            )
            .setAppNamespace(store.context.packageName)
            .build()
    }
}
