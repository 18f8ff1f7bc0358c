package n

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import eventstore.SqlEventStore

/** Reschedules the upload of every transport context that still has events in store b, through c. */
class k_2(val b: SqlEventStore, val c: WorkScheduler)
