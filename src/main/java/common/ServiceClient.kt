/*
 * Gives callers the untyped remote service object that a client is bound to.
 */
package common

/** A client bound to a remote service; the caller supplies it. */
interface ServiceClient {
    fun getRemoteService(): Any?
}
