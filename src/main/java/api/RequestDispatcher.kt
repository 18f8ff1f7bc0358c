/*
 * Lets an object send its request through an untyped client and completion source.
 */
package api

/** Sends this dispatcher's request through the given service client, completing the given task source. */
interface RequestDispatcher {
    fun dispatchRequest(service: Any?, callback: Any?)
}
