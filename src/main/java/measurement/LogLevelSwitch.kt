/*
 * Maps each LogLevel ordinal to a small case number for switching; INFO is never set and keeps the
 * array's default of 0.
 */
package measurement

object LogLevelSwitch {
    /** Case number of each level: DEBUG 1, ERROR 2, WARN 3, VERBOSE 4, INFO 0 (the default case). */
    @JvmField
    val caseOf = IntArray(LogLevel.values().size).also {
        it[LogLevel.DEBUG.ordinal] = 1
        it[LogLevel.ERROR.ordinal] = 2
        it[LogLevel.WARN.ordinal] = 3
        it[LogLevel.VERBOSE.ordinal] = 4
    }
}
