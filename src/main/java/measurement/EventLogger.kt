/*
 * Receives user properties and events with their origin; the timestamp comes first in
 * setUserProperty but last in the log calls.
 */
package measurement

import android.os.Bundle

/** Logs events and user properties; the caller supplies it. */
interface EventLogger {
    fun setUserProperty(timeMillis: Long, value: Any?, origin: String, name: String)

    fun logEvent(origin: String, name: String, params: Bundle, timeMillis: Long)

    fun logEventWithOptions(
        origin: String, name: String, params: Bundle, addDefaults: Boolean, immediate: Boolean, timeMillis: Long
    )
}
