package com.sollanix.selancar

/** Gerbang mutu: video sampai [BATAS]p gratis, di atasnya Premium. */
object GerbangMutu {
    const val BATAS = 480  // 720p, 1080p, ... Premium

    /** Tinggi dari label pilihan ("1080p" -> 1080, "SD" -> 480, "HD" -> 720) */
    fun tinggi(p: Pilihan): Int? = when (p.label) {
        "SD" -> 480
        "HD" -> 720
        else -> p.label.removeSuffix("p").toIntOrNull()
    }

    /** Haruskah pilihan ini dikunci sebagai Premium? Pilihan suara tak pernah dikunci.
        Bila di daftar ada video sampai [BATAS], yang di atas [BATAS] dikunci; bila
        tidak ada, hanya video yang ukurannya terkecil yang bebas. */
    fun butuhPro(p: Pilihan, semua: List<Pilihan>): Boolean {
        if (p.audio) return false
        val video = semua.filter { !it.audio }
        // A label with no readable height counts as Int.MAX_VALUE, so it never makes the list
        // cheap and is itself locked.
        val ADAMurah = video.any { (tinggi(it) ?: Int.MAX_VALUE) <= BATAS }
        if (ADAMurah) return (tinggi(p) ?: Int.MAX_VALUE) > BATAS
        // bila tak ada yang murah, hanya yang terkecil ukurannya yang gratis
        return p != video.minByOrNull { if (it.ukuran > 0) it.ukuran else Long.MAX_VALUE }
    }
}
