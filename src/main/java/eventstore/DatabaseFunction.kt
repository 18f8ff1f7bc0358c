/*
 * One untyped step applied to a database or a cursor, returning any result.
 */
package eventstore

/** A step run on a database or on one of its cursors. */
fun interface DatabaseFunction {
    fun apply(input: Any?): Any?
}
