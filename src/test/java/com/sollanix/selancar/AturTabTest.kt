package com.sollanix.selancar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Aturan daftar tab: simpan/pulihkan, pengganti sesudah tutup, tetangga. */
@RunWith(RobolectricTestRunner::class)
class AturTabTest {
    @Test fun simpanPulihkanPenggantiDanTetangga() {
        val tabs = (0 until 65).map { TabTersimpan("t$it", "https://s$it.id", "S$it", it == 64, if (it == 64) "t3" else null) }
        // Only the newest 60 are kept, and the same tab stays active.
        assertEquals(tabs.takeLast(60) to 57, AturTab.dariJson(AturTab.keJson(tabs, 62)))
        assertEquals(emptyList<TabTersimpan>() to 0, AturTab.dariJson("rusak"))
        assertEquals(emptyList<TabTersimpan>() to 0, AturTab.dariJson(null))

        val ids = listOf("a", "b", "c")
        assertEquals(0, AturTab.penggantiSesudahTutup(ids, 2, "a"))   // the parent
        assertEquals(1, AturTab.penggantiSesudahTutup(ids, 2, "x"))   // else the tab before
        assertEquals(0, AturTab.penggantiSesudahTutup(ids, 0, null))
        assertEquals(1, AturTab.penggantiSesudahTutup(ids, 1, "c"))   // index in the list left
        assertEquals(-1, AturTab.penggantiSesudahTutup(listOf("a"), 0, null))

        assertEquals(1, AturTab.tetangga(0, 3, true))
        assertEquals(1, AturTab.tetangga(2, 3, false))
        assertNull(AturTab.tetangga(2, 3, true))
        assertNull(AturTab.tetangga(0, 3, false))
    }
}
