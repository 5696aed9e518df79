/*
 * Gives a string's character count as a Kotlin function value, for use in comparators.
 */
package widget

internal object StringLengthFunction : Function1<String, Int> {
    override fun invoke(obj: String): Int {
        return obj.length
    }
}
