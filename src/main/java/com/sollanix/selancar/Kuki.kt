package com.sollanix.selancar

/**
 * Satu kuki peramban seperti dibaca [BerkasKuki.urai] dari balasan ekstensi hemat.
 * [kedaluwarsa] dalam detik Unix; 0 = kuki sesi.
 */
data class Kuki(
    val nama: String,
    val nilai: String,
    val domain: String,
    val jalur: String,
    val aman: Boolean,
    val kedaluwarsa: Long,
    val hanyaHttp: Boolean,
)
