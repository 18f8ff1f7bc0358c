package eventstore

/** One event_metadata row of an event. */
data class MetadataEntry(val name: String, val value: String)
