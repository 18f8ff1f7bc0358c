/*
 * Checks that a new LibraryVersion equals DEFAULT by equals, compareTo and hashCode, and prints as
 * "2.0.0".
 */
package app.version

import org.junit.Assert.*
import org.junit.Test

class LibraryVersionTest {
    @Test fun versionsAreEqualAndPrintTwoZeroZero() {
        val version = LibraryVersion()
        assertEquals(LibraryVersion.DEFAULT, version)
        assertEquals(0, version.compareTo(LibraryVersion.DEFAULT))
        assertEquals(LibraryVersion.DEFAULT.hashCode(), version.hashCode())
        assertEquals("2.0.0", version.toString())
    }
}
