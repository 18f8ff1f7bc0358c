/*
 * A registered callback exposing the tracker that is told when it is removed.
 */
package location

/** A callback registration; the caller supplies it. */
interface CallbackRegistration {
    val tracker: RemovalTracker
}
