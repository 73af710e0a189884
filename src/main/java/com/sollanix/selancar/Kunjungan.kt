package com.sollanix.selancar

/** Satu alamat di [Riwayat]: url lengkap, judul halaman, dan waktu kunjungan (ms Unix). */
data class Kunjungan(val url: String, val judul: String, val waktu: Long) {
    /** Kunci dedup dan bahan saran; dihitung sekali karena catat/cocok membacanya per entri. */
    val alamatPendek: String = Riwayat.pendekkan(url)
}
