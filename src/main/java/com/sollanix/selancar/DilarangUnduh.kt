package com.sollanix.selancar

/** Daftar hitam unduhan: host yang unduhannya dimatikan.
 *  Cek dengan pencocokan persis atau subdomain. */
object DilarangUnduh {

    const val PESAN = "Unduhan dimatikan untuk Layar Rumah."

    private val HOST = listOf("layarrumah.stream")

    fun cocok(url: String?): Boolean {
        if (url == null) return false
        // Hosts are compared case-insensitively.
        val host = namaHost(url).lowercase()
        // The dot prefix matches sub.layarrumah.stream but not xlayarrumah.stream.
        return HOST.any { host == it || host.endsWith(".$it") }
    }
}
