/*
 * Checks the crash-file filter and comparators on files created in a temporary folder.
 */
package app.crash.files

import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CrashFilesTest {
    @get:Rule val folder = TemporaryFolder()

    @Test fun filterPicksEventFilesThenNormalPriorityOnes() {
        listOf("event0000000001", "event0000000002_", "report", "start-time").forEach { folder.newFile(it) }
        // Mode 0 keeps both event files, with or without a trailing underscore, and rejects other
        // names; mode 3 keeps only the one without the underscore. The order of list is
        // unspecified, which is why the result is sorted.
        assertEquals(listOf("event0000000001", "event0000000002_"), folder.root.list(CrashFileFilter(0))!!.sorted())
        assertEquals(listOf("event0000000001"), folder.root.list(CrashFileFilter(3))!!.toList())
    }

    @Test fun comparatorsOrderSessionsEventsAndDoubles() {
        val sessions = listOf("s1", "s3", "s2").map { folder.newFolder(it) }
        // Mode 0 orders sessions by descending name. Mode 1 orders events ascending and ignores
        // the trailing underscore, as the equality check below shows. Mode 2 compares doubles in
        // ascending order.
        assertEquals(listOf("s3", "s2", "s1"), sessions.sortedWith(FileOrderComparator(0)).map { it.name })
        val events = listOf("event0000000003", "event0000000001_", "event0000000002").map { folder.newFile(it) }
        assertEquals(listOf("event0000000001_", "event0000000002", "event0000000003"),
            events.sortedWith(FileOrderComparator(1)).map { it.name })
        assertEquals(0, FileOrderComparator(1).compare(File("event0000000002_"), File("event0000000002")))
        assertTrue(FileOrderComparator(2).compare(1.5, 2.0) < 0)
    }
}
