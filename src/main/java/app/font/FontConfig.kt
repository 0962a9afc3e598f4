/*
 * Keeps the process-wide typeface in a settable field and rewrites text one char at a time,
 * shifting only codes 4096 to 4247 by charOffset.
 */
package app.font

import android.graphics.Typeface

/**
 * The app's font: the typeface loaded once per process, and the offset added to the characters
 * U+1000..U+1097 of a text shown in it.
 */
object FontConfig {
    var typeface: Typeface? = null

    const val charOffset = 0

    @JvmStatic
    fun fontSpaceCorrect(text: String?): String {
        val buffer = StringBuilder()
        // Null text gives an empty string.
        for (ch in text.orEmpty()) {
            buffer.append(if (ch.code in 4096..4247) (ch.code + charOffset).toChar() else ch)
        }
        return buffer.toString()
    }
}
