/*
 * Robolectric tests for SqlEventStore against its own SQLite tables. setUp inserts transport
 * contexts, events, metadata and drop counters while the clock reads 10, then moves it to
 * 1_000_000. Each test drives one store path through TaskDispatcher, PhotoResultCallback,
 * EventUploader or UploadRescheduler and compares the resulting rows as strings. The store reads
 * time from the mutable now field, so tests control expiry and window times by setting it.
 */
package eventstore

import app.handlers.PhotoResultCallback
import app.handlers.TaskDispatcher
import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.*
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped.Reason.*
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import upload.*

@RunWith(RobolectricTestRunner::class)
class SqlEventStoreTest {
    // Read through the lambda on each call, so a change after construction changes the time the
    // store sees.
    private var now = 10L
    private val store = SqlEventStore(RuntimeEnvironment.getApplication(), { now }, SqlEventStore.Config(3, 600_000))

    // Contexts: 1 cct/DEFAULT, 2 cct/HIGHEST, 3 log/DEFAULT with extras [1, 2], 4 without events.
    // Events older than 400_000: 1 (A), 3 and 5 (B). Attempts: 2 -> 16, 3 -> 20, 4 -> 15.
    @Before
    fun setUp() {
        listOf(
            "INSERT INTO transport_contexts VALUES (1, 'cct', 0, 0, NULL), (2, 'cct', 2, 0, NULL), (3, 'log', 0, 0, 'AQI='), (4, 'log', 2, 0, NULL)",
            "INSERT INTO events VALUES (1, 1, 'A', 100000, 1, 'proto', x'01', NULL, 0), (2, 1, 'A', 900000, 2, 'proto', x'02', 7, 16), " +
                "(3, 2, 'B', 200000, 3, 'proto', x'03', NULL, 20), (4, 2, 'B', 950000, 4, 'proto', x'04', NULL, 15), (5, 3, 'B', 300000, 5, 'proto', x'05', NULL, 0)",
            "INSERT INTO event_metadata VALUES (1, 1, 'k', 'v'), (2, 4, 'x', 'y')",
            "INSERT INTO log_event_dropped VALUES ('A', ${MESSAGE_TOO_OLD.number}, 5), ('A', ${PAYLOAD_TOO_BIG.number}, 1), ('B', ${MAX_RETRIES_REACHED.number}, 2)"
        ).forEach { store.database().execSQL(it) }
        // The clock is advanced only after the store was built at 10, which is why the metrics
        // window later starts at 10.
        now = 1_000_000
    }

    // Each row becomes its columns read as strings and joined by commas, e.g. "A,1,6" for source,
    // reason number and count.
    private fun rows(sql: String) = store.database().rawQuery(sql, null).use { c ->
        buildList { while (c.moveToNext()) add((0 until c.columnCount).joinToString(",") { c.getString(it) }) }
    }

    // Ordered by source, then reason, so the expected lists can be compared in order.
    private fun drops() = rows("SELECT * FROM log_event_dropped ORDER BY log_source, reason")

    @Test
    fun cleanUpDeletesExpiredEventsAndRecordsThemTooOld() {
        // Events 1, 3 and 5 are removed, hence 3. A's MESSAGE_TOO_OLD count goes from 5 to 6, and
        // B gains a too-old row of 2, while the other counters stay.
        assertEquals(3, TaskDispatcher(store, 13).execute())
        assertEquals(listOf("2", "4"), rows("SELECT _id FROM events"))
        assertEquals(listOf("A,1,6", "A,3,1", "B,1,2", "B,4,2"), drops())
    }

    @Test
    fun resetClearsDropsAndStartsNewWindow() {
        // Afterwards the drop table is empty and the global state holds the current clock,
        // 1_000_000.
        TaskDispatcher(EventUploader(store, store), 11).execute()
        assertEquals(emptyList<String>(), drops())
        assertEquals(listOf("1000000"), rows("SELECT * FROM global_log_event_state"))
    }

    @Test
    fun loadClientMetricsGroupsDropsBySource() {
        val metrics = TaskDispatcher(store, 12).execute() as ClientMetrics
        assertEquals(
            listOf("A [MESSAGE_TOO_OLD 5, PAYLOAD_TOO_BIG 1]", "B [MAX_RETRIES_REACHED 2]"),
            metrics.logSourceMetricsList.map { m -> "${m.logSource} ${m.logEventDroppedList.map { "${it.reason} ${it.eventsDroppedCount}" }.sorted()}" }.sorted()
        )
        // The window runs from the clock reading at store creation, 10, to the current 1_000_000.
        assertEquals("10 1000000", "${metrics.window.startMs} ${metrics.window.endMs}")
        assertEquals(RuntimeEnvironment.getApplication().packageName, metrics.appNamespace)
    }

    @Test
    fun schedulesEachContextWithEventsOnce() {
        val scheduled = mutableListOf<String>()
        TaskDispatcher(UploadRescheduler(store, object : WorkScheduler {
            // This overload throws, so the test fails if the rescheduler calls the two-argument
            // form instead of the one with force.
            override fun schedule(ctx: TransportContext, attempt: Int) = throw AssertionError()
            override fun schedule(ctx: TransportContext, attempt: Int, force: Boolean) {
                scheduled += "${ctx.backendName} ${ctx.priority} ${ctx.extras?.toList()} $attempt $force"
            }
        }), 0).execute()
        // Context 4 has no events and is absent. Contexts 1 and 2 appear once each with attempt 1,
        // although each has two events.
        assertEquals(listOf("cct DEFAULT null 1 false", "cct HIGHEST null 1 false", "log DEFAULT [1, 2] 1 false"), scheduled.sorted())
    }

    @Test
    fun executeDeletesByIdOrRecordsInvalidPayloads() {
        val uploader = EventUploader(store, store)
        // An empty id list deletes nothing, and the next call removes events 1 and 3.
        PhotoResultCallback(2, uploader, emptyList<Long>()).execute()
        PhotoResultCallback(2, uploader, listOf(1L, 3L)).execute()
        assertEquals(listOf("2", "4", "5"), rows("SELECT _id FROM events"))
        // Each map entry adds its count under one reason, giving A a new row of 2 and the new
        // source C a first row of 1.
        PhotoResultCallback(0, uploader, mapOf("A" to 2, "C" to 1)).execute()
        assertEquals(listOf("A,1,5", "A,3,1", "A,5,2", "B,4,2", "C,5,1"), drops())
    }

    @Test
    fun failedEventsPastRetryLimitAreDroppedAndDeleted() {
        // Raising event 4 from 15 to 16 attempts deletes events 2, 3 and 4 as max-retries drops: A
        // gets 1 (event 2), and B goes from 2 to 4 (events 3 and 4).
        PhotoResultCallback(4, store, "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id = 4").apply(store.database())
        assertEquals(listOf("1", "5"), rows("SELECT _id FROM events"))
        assertEquals(listOf("A,1,5", "A,3,1", "A,4,1", "B,4,4"), drops())
    }

    @Test
    fun loadsBatchRequestedPriorityFirstWithMetadata() {
        val request = TransportContext.builder().setBackendName("cct").setPriority(Priority.HIGHEST).build()
        @Suppress("UNCHECKED_CAST")
        val batch = PhotoResultCallback(0, store, request).apply(store.database()) as List<PersistedEvent>
        // HIGHEST events 3 and 4 of context 2 come before DEFAULT event 1 of the same backend.
        // Event 5 of backend log is left out, and metadata rows attach by event id.
        assertEquals(
            listOf("3 HIGHEST B {}", "4 HIGHEST B {x=y}", "1 DEFAULT A {k=v}"),
            batch.map { "${it.id} ${it.transportContext.priority} ${it.event.transportName} ${it.event.metadata}" }
        )
    }
}
