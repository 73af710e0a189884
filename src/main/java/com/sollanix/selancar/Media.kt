/*
 * Holds one playable item; only uri and judul are required, and the rest default to empty values.
 */
package com.sollanix.selancar

data class Media(
    val uri: String,
    val judul: String,
    val penyanyi: String = "",
    val album: String = "",
    val folder: String = "",      // jalur folder
    val durasi: Long = 0L,
    val video: Boolean = false,
    val sampul: String? = null,
)
