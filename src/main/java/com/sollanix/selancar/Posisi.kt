package com.sollanix.selancar

import android.content.Context
import android.content.SharedPreferences

/**
 * Ingat posisi nonton dan subtitle per file, agar bisa lanjut di tempat semula.
 * Disimpan berdasarkan URI berkas, cukup di perangkat.
 */
object Posisi {
    /**
     * Stays null until pasang is called. Until then reads return empty or null and writes are
     * dropped.
     */
    private var sp: SharedPreferences? = null

    fun pasang(c: Context) {
        if (sp == null) sp = c.getSharedPreferences("posisi", Context.MODE_PRIVATE)
    }

    /** (posisi terakhir, durasi) dalam ms, 0 bila belum pernah. */
    fun baca(uri: String): Pair<Long, Long> {
        // A missing key, or pasang not yet called, gives 0 to 0.
        val nilai = sp?.getString(uri, null) ?: return 0L to 0L
        val bagian = nilai.split(',')
        return (bagian.getOrNull(0)?.toLongOrNull() ?: 0L) to
            (bagian.getOrNull(1)?.toLongOrNull() ?: 0L)
    }

    fun tulis(uri: String, pos: Long, dur: Long) {
        // A third field holds the write time, but baca only parses the first two fields.
        sp?.edit()?.putString(uri, "$pos,$dur,${System.currentTimeMillis()}")?.apply()
    }

    /** Subtitle per file. */
    fun subtitle(uri: String): String? = sp?.getString("sub:$uri", null)
    fun pilihanSub(uri: String): String? = sp?.getString("pilihSub:$uri", null)
    fun aturPilihanSub(uri: String, v: String) {
        sp?.edit()?.putString("pilihSub:$uri", v)?.apply()
    }
    fun aturSubtitle(uri: String, sub: String?) {
        sp?.edit()?.let { e ->
            if (sub == null) e.remove("sub:$uri") else e.putString("sub:$uri", sub)
            e.apply()
        }
    }

    /**
     * Teks tombol utama: "lanjut 12:34" bila ada posisi tersimpan, selain itu null.
     */
    fun teksLanjut(uri: String, video: Boolean): String? {
        val (pos, dur) = baca(uri)
        val dari = mulaiDari(pos, dur, video)
        return if (dari > 0) "lanjut ${teksWaktu(dari)}" else null
    }

    /**
     * Posisi awal memutar: posisi tersimpan bila minimal 10 detik dan belum
     * hampir habis (sisa kurang dari 15 detik). Untuk lagu, mulai dari awal
     * bila durasinya kurang dari 10 menit.
     */
    fun mulaiDari(pos: Long, dur: Long, video: Boolean): Long {
        if (pos < 10_000L) return 0L
        // A duration of 0 means unknown, so the near-end check is skipped. For example, pos 90_000
        // with dur 100_000 leaves 10_000 ms, which is under 15_000, so playback restarts at 0.
        if (dur > 0 && dur - pos < 15_000L) return 0L
        // Non-video under 10 minutes always restarts. With dur 300_000 that gives 0 even when pos
        // is 120_000.
        if (!video && dur in 1L until 600_000L) return 0L
        return pos
    }
}
