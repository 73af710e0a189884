package com.sollanix.selancar

import android.content.Context
import android.net.TrafficStats
import java.time.LocalDate

/** Kuota data yang dipakai aplikasi ini hari ini, untuk menu di samping Super hemat. */
object Kuota {

    /**
     * Bita yang diterima + dikirim uid aplikasi ini sejak awal hari. TrafficStats menghitung
     * sejak boot, jadi hitungan awal hari disimpan dan dimulai ulang saat tanggal berganti.
     */
    fun hariIni(c: Context): Long {
        val uid = c.applicationInfo.uid
        val total = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid)
        val sp = c.getSharedPreferences("kuota", Context.MODE_PRIVATE)
        val hari = LocalDate.now().toString()
        // A count below the stored start means the phone restarted and its counters began at 0.
        if (sp.getString("hari", null) != hari || total < sp.getLong("awal", 0L)) {
            sp.edit().putString("hari", hari).putLong("awal", total).apply()
        }
        return total - sp.getLong("awal", total)
    }
}
