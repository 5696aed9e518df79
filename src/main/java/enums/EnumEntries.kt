package enums

/**
 * The list of an enum class's entries, in ordinal order.
 */
interface EnumEntries<E : Enum<E>> : List<E>

/**
 * Returns a new [EnumEntries] backed by the given array of enum entries.
 */
public fun <T : Enum<T>> enumEntries(entries: Array<T>): EnumEntries<T> = EnumEntriesList(entries)
