/*
 * A registered listener exposing the tracker that hears of its removal.
 */
package location

/** A listener registration; the caller supplies it. */
interface ListenerRegistration {
    val tracker: RemovalTracker
}

/** Told when its registration is removed. */
interface RemovalTracker {
    fun onRemoved()
}
