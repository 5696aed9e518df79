/*
 * Presents an enum's constant array as a read-only, serializable list. Lookups use each constant's
 * ordinal as its index, so they check one slot instead of scanning the array.
 */
package enums

import java.io.Serializable
import kotlin.collections.AbstractList

class EnumEntriesList<T : Enum<T>>(val entries: Array<T>) : EnumEntries<T>, AbstractList<T>(),
    Serializable {
    override val size: Int
        get() = entries.size

    override fun get(index: Int): T {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries.get(index)
    }

    override fun contains(element: T): Boolean {
        // This is an identity check at the ordinal slot. For example, ordinal 5 in a 3-item array
        // gives null, which returns false.
        return entries.getOrNull(element.ordinal) === element
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) !== element) -1 else ordinal // fast path
    }

    override fun lastIndexOf(element: T): Int {
        return indexOf(element) // entries cannot have duplicates
    }
}
