/*
 * Checks the list that enumEntries builds from an enum's values array: its size, lookup by
 * position and searches. It also checks searches for a constant the array lacks and indexes
 * outside the array.
 */
package enums

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EnumEntriesListTest {
    private enum class Size { TINY, SMALL, LARGE }

    @Test
    fun entriesByOrdinal() {
        val entries = enumEntries(Size.values())
        assertEquals(3, entries.size)
        assertEquals(Size.SMALL, entries[1])
        assertTrue(entries.contains(Size.LARGE))
        assertEquals(2, entries.indexOf(Size.LARGE))
        assertEquals(2, entries.lastIndexOf(Size.LARGE))
    }

    @Test
    fun outOfRange() {
        // The array holds only TINY, so LARGE is never found.
        val entries = enumEntries(arrayOf(Size.TINY))
        assertFalse(entries.contains(Size.LARGE))
        assertEquals(-1, entries.indexOf(Size.LARGE))
        assertEquals(-1, entries.lastIndexOf(Size.LARGE))
        // Both -1 and 1, one past the last index, must throw IndexOutOfBoundsException, and
        // reaching the AssertionError fails the test.
        for (index in listOf(-1, 1)) {
            try {
                entries[index]
                throw AssertionError("no exception for $index")
            } catch (expected: IndexOutOfBoundsException) {
            }
        }
    }
}
