/*
 * Anything that can hand out its set of log channels.
 */
package measurement

/** A component with a logger; the caller supplies it. */
interface LoggingComponent {
    fun getLogs(): Logs
}
