package com.sollanix.selancar

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Aturan riwayat: satu entri per halaman, judul, dan peringkat saran alamat. */
@RunWith(RobolectricTestRunner::class)
class RiwayatTest {
    @Test fun satuEntriPerHalamanDanPeringkatSaran() {
        var d = Riwayat.catat(emptyList(), "https://www.kopi.id/", "Kopi", 1)
        // Same page over http and without the slash: one entry, newest first, title kept.
        d = Riwayat.catat(d, "http://www.kopi.id", "", 2)
        assertEquals(listOf(Kunjungan("http://www.kopi.id", "Kopi", 2)), d)
        d = Riwayat.gantiJudul(d, "https://www.kopi.id/", "Kopi Enak")
        d = Riwayat.gantiJudul(d, "https://www.kopi.id/", "")
        assertEquals("Kopi Enak", d.single().judul)

        d = Riwayat.catat(d, "https://kopiku.com/menu", "Menu", 3)
        d = Riwayat.catat(d, "https://teh.id/kopi", "Teh", 4)
        d = Riwayat.catat(d, "https://susu.id/", "Kopi susu", 5)
        d = Riwayat.catat(d, "https://air.id/", "Air", 6)
        // Rank 0 address start, 1 after the first dot ("www."), 2 anywhere or in the title; newest first within a rank.
        assertEquals(listOf("kopiku.com/menu", "www.kopi.id", "susu.id", "teh.id/kopi"),
            Riwayat.cocok(d, " Kopi").map { it.alamatPendek })
        assertEquals(listOf("kopiku.com/menu"), Riwayat.cocok(d, "HTTPS://kopiku.com/").map { it.alamatPendek })
        assertEquals(emptyList<Kunjungan>(), Riwayat.cocok(d, "https://"))
        assertEquals(2, Riwayat.cocok(d, "kopi", n = 2).size)
    }
}
