package upload

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import eventstore.SqlEventStore

/** Reschedules the upload of every transport context that still has events in store, through scheduler. */
class UploadRescheduler(val store: SqlEventStore, val scheduler: WorkScheduler)
