/*
 * Gives session logic its state, its event logger, and its thread and initialization checks.
 * Through ServiceContext it also gives an enabled flag and a handler that resets the session.
 */
package measurement

/** Tracks measurement sessions; the caller supplies it. */
interface SessionTracker : LoggingComponent {
    val serviceContext: ServiceContext

    fun checkThread()

    fun checkInitialized()

    fun getState(): SessionState

    fun getEventLogger(): EventLogger

    interface ServiceContext {
        fun isEnabled(): Boolean

        fun getSessionHandler(): SessionHandler
    }

    interface SessionHandler {
        fun resetSession()
    }
}
