package upload

import eventstore.SqlEventStore

/** Uploads stored events: reads them from eventStore and records its drops in metricsStore. */
class EventUploader(val eventStore: SqlEventStore, val metricsStore: SqlEventStore)
