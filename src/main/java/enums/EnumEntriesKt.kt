package enums

/**
 * Returns a new [EnumEntries] backed by the given array of enum entries.
 */
public fun <T : Enum<T>> enumEntries(entries: Array<T>): EnumEntries<T> = EnumEntriesList(entries)
