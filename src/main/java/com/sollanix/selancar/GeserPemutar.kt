package com.sollanix.selancar

import kotlin.math.abs

/** Matematika geseran layar pemutar. */
object GeserPemutar {
    enum class Mode { LOMPAT, TERANG, VOLUME }

    /** Arah sapuan menentukan apa yang digeser: mendatar = lompat, tegak = terang/volume.
        Setengah layar kiri untuk terang, kanan untuk volume. */
    fun mode(dx: Float, dy: Float, xMulai: Float, lebar: Int): Mode =
        when {
            // When the horizontal and vertical distances are equal, the swipe counts as vertical.
            abs(dx) > abs(dy) -> Mode.LOMPAT
            xMulai < lebar / 2f -> Mode.TERANG
            else -> Mode.VOLUME
        }

    /** Posisi tujuan saat melompat geser-jari. Lebar penuh = 2 menit, atau seluruh
        durasi bila lebih pendek dari itu. */
    fun tujuan(posisiAwal: Long, dx: Float, lebar: Int, durasi: Long): Long {
        // With a duration of 0 or less, the span is 2 minutes and only the lower bound 0 is
        // enforced.
        val batas = if (durasi > 0) minOf(2L * 60_000L, durasi) else 2L * 60_000L
        // For example, with durasi 10 min, lebar 1080 and dx 540, the jump is 60,000 ms forward. A
        // negative dx jumps backward.
        val tujuan = posisiAwal + (dx / lebar * batas).toLong()
        return if (durasi > 0) tujuan.coerceIn(0, durasi) else maxOf(0L, tujuan)
    }

    /** Zona ketuk ganda: sepertiga kiri, sepertiga kanan, atau tengah. */
    fun zonaKetukGanda(x: Float, lebar: Int): Int = when {
        x < lebar / 3f -> -1   // kiri
        // For example, with lebar 900, x below 300 is left, x above 600 is right, and anything
        // from 300 to 600 is the middle.
        x > lebar * 2f / 3f -> 1  // kanan
        else -> 0              // tengah
    }

    /** Teks lencana geser-jari dengan tanda depan (U+2212, bukan tanda pisah). */
    fun teksSelisih(ms: Long): String =
        (if (ms < 0) "\u2212" else "+") + teksWaktu(abs(ms))
}
