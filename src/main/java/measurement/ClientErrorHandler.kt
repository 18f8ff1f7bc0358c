/*
 * Receives an error code and a Bundle of details reported for an optional app name.
 */
package measurement

import android.os.Bundle

/** Handles an error reported from the client side; the caller supplies it. */
interface ClientErrorHandler {
    fun handleClientError(app: String?, err: String, msg: Bundle)
}
