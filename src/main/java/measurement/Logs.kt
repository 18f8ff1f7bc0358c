/*
 * Bundles one LogChannel per level, with separate service and internal variants for errors and
 * warnings.
 */
package measurement

/** The logger's channels; the caller supplies them. */
interface Logs {
    val debug: LogChannel
    val info: LogChannel
    val verbose: LogChannel
    val warning: LogChannel
    val error: LogChannel
    val serviceError: LogChannel
    val internalError: LogChannel
    val serviceWarning: LogChannel
    val internalWarning: LogChannel
}
