package com.sollanix.selancar

/** Bentuk pustaka musik: pengelompokan dan penyaringannya. */
object PustakaMusik {

    // Kata di jalur berkas yang menandai berkas bukan musik (rekaman, nada dering, dll.).
    private val bukanMusik = listOf(
        "voice notes","recordings","call","ringtones","notifications","alarms","voice recorder"
    )

    /** Layak masuk pustaka: durasi minimal 30 detik dan jalurnya tidak memuat
     *  kata dari daftar bukanMusik sebagai kata utuh ("Recall" tidak memuat "call"). */
    fun layak(jalur: String, durasi: Long): Boolean =
        durasi >= 30_000 && bukanMusik.none { Regex("(?<![a-z])${Regex.escape(it)}(?![a-z])").containsMatchIn(jalur.lowercase()) }

    /** Nama folder dari jalur tanpa garis miring di tepi; kosong menjadi "HP". */
    fun namaFolder(jalur: String): String = jalur.trim('/').ifBlank { "HP" }

    /** Penyaring kueri pencarian. Kosong berarti semua lolos. */
    fun cocok(m: Media, q: String): Boolean { val k = q.trim().lowercase()
         // A query that is empty after trimming matches everything. Otherwise this is a
         // case-insensitive substring match on m.judul, m.penyanyi or m.album. For example, " Rock
         // " becomes "rock" and matches album "Classic Rock".
         return k.isEmpty() || m.judul.lowercase().contains(k)
            || m.penyanyi.lowercase().contains(k) || m.album.lowercase().contains(k) }

    /** Kelompokkan menurut kunci; kelompok diurut menurut nama, isinya menurut
     *  judul, keduanya tanpa membedakan huruf besar/kecil. */
    fun kelompok(d: List<Media>, kunci: (Media) -> String): List<Pair<String, List<Media>>> =
        d.groupBy(kunci).toList()
            .sortedBy { it.first.lowercase() }
            .map { it.first to it.second.sortedBy { m -> m.judul.lowercase() } }
}
