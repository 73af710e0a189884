package com.sollanix.selancar

/** Bentuk satu tab saat disimpan. */
data class TabTersimpan(val id: String, val url: String, val judul: String, val popup: Boolean, val induk: String?)
