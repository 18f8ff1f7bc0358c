/*
 * Compares two nullable names with ==, so two nulls also count as a match.
 */
package app.utils

object StringUtils {
    /**
     * True when both names are the same, such as a resolved activity's package and a wanted package.
     */
    @JvmStatic
    fun matches(a: String?, b: String?): Boolean = a == b
}
