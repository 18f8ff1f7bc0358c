/*
 * Lets an object deliver its own payload to an untyped listener.
 */
package api

/** Notifies the given listener of this dispatcher's payload. */
interface CallbackDispatcher {
    fun dispatchCallback(target: Any?)
}
