/*
 * Holds one selectable format, and args turns that format into a -f option pair.
 */
package com.sollanix.selancar

data class Pilihan(val label: String, val ukuran: Long, val audio: Boolean, val format: String) {
    val args get() = listOf("-f", format)
}
