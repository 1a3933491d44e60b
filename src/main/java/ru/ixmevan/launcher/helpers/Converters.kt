/*
 * Formats byte counts in 1024-based units with one decimal and a dot as separator.
 */
package ru.ixmevan.launcher.helpers

import java.util.Locale

object Converters {
    private const val UNITS = "KMGTPE"

    /** E.g. 1536 gives "1.5 KB". */
    fun readableSize(bytes: Long): String {
        if (bytes < 1024) {
            return "$bytes B"
        }
        var value = bytes.toDouble()
        var unit = -1
        // E.g. 3145728 divides twice to 3.0 with unit 1, giving "3.0 MB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.ROOT, "%.1f %sB", value, UNITS[unit])
    }
}
