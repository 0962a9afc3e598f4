/*
 * Null arguments become the text "null": concat(null, "a") gives "nulla".
 */
package strings

object Concat {
    @JvmStatic
    fun concat(first: String?, second: String?): String = first + second

    @JvmStatic
    fun surround(prefix: String?, text: String?, suffix: String?): String = prefix + text + suffix
}
