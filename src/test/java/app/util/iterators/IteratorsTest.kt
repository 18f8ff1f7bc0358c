/*
 * Tests two read-only iterators. ImmutableListIterator walks an ImmutableList in both directions
 * from a starting index and rejects every mutation. SingleValueIterator yields its one value, null
 * included, exactly once.
 */
package app.util.iterators

import com.google.common.collect.ImmutableList
import org.junit.Assert.*
import org.junit.Test

class IteratorsTest {
    @Test fun listIteratorWalksBothWaysAndRejectsChanges() {
        val list = ImmutableList.of("a", "b", "c")
        // A start index of 4 on a three-element list is rejected at construction.
        assertThrows(IndexOutOfBoundsException::class.java) { ImmutableListIterator(list, 4) }
        val iter = ImmutableListIterator(list, 1)
        // Starting at 1 puts the cursor between "a" and "b", so previousIndex is 0 and nextIndex
        // is 1.
        assertEquals(listOf(0, 1), listOf(iter.previousIndex(), iter.nextIndex()))
        assertEquals(listOf("b", "c"), listOf(iter.next(), iter.next()))
        assertThrows(NoSuchElementException::class.java) { iter.next() }
        // After reaching the end, three previous calls walk back to the front, and a fourth fails.
        assertEquals(listOf("c", "b", "a"), listOf(iter.previous(), iter.previous(), iter.previous()))
        assertThrows(NoSuchElementException::class.java) { iter.previous() }
        assertThrows(UnsupportedOperationException::class.java) { iter.add("d") }
        assertThrows(UnsupportedOperationException::class.java) { iter.set("d") }
        assertThrows(UnsupportedOperationException::class.java) { iter.remove() }
    }

    @Test fun singleValueIteratorYieldsNullOnce() {
        val iter = SingleValueIterator(null)
        // A null value still counts as the one element, so hasNext must follow position, not the
        // value.
        assertNull(iter.next())
        assertFalse(iter.hasNext())
        assertThrows(NoSuchElementException::class.java) { iter.next() }
    }
}
