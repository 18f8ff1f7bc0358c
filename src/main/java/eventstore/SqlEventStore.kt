/*
 * Keeps queued transport events in a SQLite database: contexts in transport_contexts, events
 * linked to them by context_id, per-event metadata, dropped-event tallies by log source and
 * reason, and the time of the last metrics upload. loadEvents and the reader classes read rows
 * back through tryWithCursor, which closes each cursor after its DatabaseFunction runs.
 * recordDroppedEvents feeds the tallies that ClientMetricsReader later reports.
 */
package eventstore

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import com.google.android.datatransport.Encoding
import com.google.android.datatransport.runtime.EncodedPayload
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent
import com.google.android.datatransport.runtime.time.Clock
import com.google.android.datatransport.runtime.util.PriorityMapping

/** The datatransport event store: events by transport context, their metadata and dropped-event counts. */
class SqlEventStore(val context: Context, val clock: Clock, val config: Config) :
    SQLiteOpenHelper(context, "com.google.android.datatransport.events", null, 1) {

    /** batchSize caps the events loaded at once; events older than cleanUpAge ms are expired. */
    class Config(val batchSize: Int, val cleanUpAge: Long)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT, priority INTEGER, next_request_ms INTEGER, extras TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER, transport_name TEXT, timestamp_ms INTEGER, uptime_ms INTEGER, payload_encoding TEXT, payload BLOB, code INTEGER, num_attempts INTEGER)")
        db.execSQL("CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER, name TEXT, value TEXT)")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT, reason INTEGER, events_dropped_count INTEGER, PRIMARY KEY(log_source, reason))")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER)")
        /**
         * Seeds the single global state row with the creation time, so the first metrics window
         * starts when the database was created.
         */
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.time))
    }

    /**
     * Empty: the helper is opened at version 1 and no migration steps exist.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Opens the database for writing through the helper, creating it on first use.
     */
    fun database(): SQLiteDatabase = writableDatabase

    /** Adds count to the row for (logSource, reason), inserting it first if missing. */
    fun recordDroppedEvents(count: Long, reason: LogEventDropped.Reason, logSource: String) {
        val db = database()
        // The ignored insert guarantees that a row exists, so the update below always adds to
        // something: recording 3 twice for the same source and reason leaves 6.
        db.execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES (?, ?, 0)", arrayOf<Any>(logSource, reason.number))
        db.execSQL(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
            arrayOf<Any>(count, logSource, reason.number)
        )
    }

    /** Up to limit events of the transport context ctx. */
    fun loadEvents(db: SQLiteDatabase, ctx: TransportContext, limit: Int): MutableList<PersistedEvent> {
        // Null extras compare as an empty string, matching the IFNULL in the query, so a context
        // without extras finds the rows whose extras are NULL.
        val extras = ctx.extras?.let { Base64.encodeToString(it, Base64.DEFAULT) } ?: ""
        // rawQuery binds only strings, so the priority is mapped to its stored int and the limit
        // is cast back to INTEGER in SQL.
        val args = arrayOf(ctx.backendName, PriorityMapping.toInt(ctx.priority).toString(), extras, limit.toString())
        val cursor = db.rawQuery(
            "SELECT e._id, e.transport_name, e.timestamp_ms, e.uptime_ms, e.payload_encoding, e.payload, e.code " +
                "FROM events AS e JOIN transport_contexts AS t ON e.context_id = t._id " +
                "WHERE t.backend_name = ? AND t.priority = ? AND IFNULL(t.extras, '') = ? LIMIT CAST(? AS INTEGER)",
            args
        )
        @Suppress("UNCHECKED_CAST")
        return tryWithCursor(cursor) {
            val events = ArrayList<PersistedEvent>()
            while (cursor.moveToNext()) {
                // Columns are read in SELECT order, and a NULL code stays null rather than being
                // read as 0.
                val event = EventInternal.builder()
                    .setTransportName(cursor.getString(1))
                    .setEventMillis(cursor.getLong(2))
                    .setUptimeMillis(cursor.getLong(3))
                    .setEncodedPayload(EncodedPayload(Encoding.of(cursor.getString(4)), cursor.getBlob(5)))
                    .setCode(if (cursor.isNull(6)) null else cursor.getInt(6))
                    .build()
                // The row's _id becomes the persisted event id, and every event shares the ctx
                // passed in.
                events.add(PersistedEvent.create(cursor.getLong(0), ctx, event))
            }
            events
        } as MutableList<PersistedEvent>
    }

    /**
     * toInClause joins the ids with commas inside parentheses, so an empty list gives "()" and
     * null ids appear as null. tryWithCursor closes the cursor through use, even when fn throws.
     */
    companion object {
        /** "(1,2,3)" for the ids 1, 2, 3. */
        fun toInClause(ids: Iterable<Long?>): String = ids.joinToString(",", "(", ")")

        /** Applies fn to cursor, then closes it. */
        fun tryWithCursor(cursor: Cursor, fn: DatabaseFunction): Any? = cursor.use { fn.apply(it) }
    }
}
