/*
 * Turns a one-character consent code into its ConsentStatus; any unlisted character gives
 * UNINITIALIZED.
 */
package measurement

object ConsentCodes {
    @JvmStatic
    fun fromChar(code: Char): ConsentStatus = when (code) {
        '+' -> ConsentStatus.POLICY
        '0' -> ConsentStatus.DENIED
        '1' -> ConsentStatus.GRANTED
        else -> ConsentStatus.UNINITIALIZED
    }
}
