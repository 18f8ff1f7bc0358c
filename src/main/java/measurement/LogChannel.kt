/*
 * Prints messages at a fixed tag and priority, appending any arguments after a colon, separated by
 * commas.
 */
package measurement

import android.util.Log

/** Writes through android.util.Log with its tag at its priority; arguments follow the message. */
class LogChannel(private val tag: String, private val priority: Int) {
    fun logMessage(message: String) {
        Log.println(priority, tag, message)
    }

    fun logWithArg(arg: Any?, message: String) = logMessage("$message: $arg")

    /**
     * arg1 is printed first even though it is passed before message: (1, "m", 2) prints m: 1, 2.
     */
    fun logWithTwoArgs(arg1: Any?, message: String, arg2: Any?) = logMessage("$message: $arg1, $arg2")

    fun logWithThreeArgs(message: String, arg1: Any?, arg2: Any?, arg3: Any?) =
        logMessage("$message: $arg1, $arg2, $arg3")
}
