/*
 * Holds session bookkeeping in atomics: a pending-start flag, the last session time, the session
 * id and a referrer.
 */
package measurement

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class SessionState {
    val startNewSession = AtomicBoolean()
    val lastSessionTime = AtomicLong()
    val sessionId = AtomicLong()
    val referrer = AtomicReference<String?>()

    /** True once more than the session timeout has passed since the last session time. */
    fun isSessionExpired(timeMillis: Long): Boolean = timeMillis - lastSessionTime.get() > SESSION_TIMEOUT_MS

    companion object {
        /**
         * Thirty minutes is 1,800,000 ms; a gap of exactly that length is not expired, because the
         * comparison is strictly greater.
         */
        const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L
    }
}
