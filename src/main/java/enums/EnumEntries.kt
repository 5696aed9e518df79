package enums

/**
 * The list of an enum class's entries, in ordinal order.
 */
interface EnumEntries<E : Enum<E>> : List<E>
