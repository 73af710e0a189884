package com.sollanix.selancar

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/**
 * Logika tanpa Android yang mengatur daftar tab: menyandikan dan mengurai daftar tab sebagai JSON,
 * meng-clamp indeks tab aktif, memilih tab pengganti, dan menentukan teks fallback serta warna ubin
 * menurut host.
 */
object AturTab {
    /** Jumlah maksimal tab yang disimpan. */
    const val MAKS_SIMPAN = 60

    /** Sandi daftar tab (beserta indeks aktifnya) sebagai teks JSON. Hanya [MAKS_SIMPAN]
     *  tab TERAKHIR yang ditulis; indeks aktif digeser sebanyak tab yang dibuang lalu dijepit. */
    fun keJson(tabs: List<TabTersimpan>, aktif: Int): String {
        // Count of oldest tabs dropped to fit the limit. For 65 tabs with active 62, buang is 5,
        // so the 60 newest are kept and the active index becomes 57.
        val buang = (tabs.size - MAKS_SIMPAN).coerceAtLeast(0)
        val arr = JSONArray()
        for (t in tabs.takeLast(MAKS_SIMPAN)) arr.put(JSONObject()
            .put("id", t.id).put("url", t.url).put("judul", t.judul)
            .put("popup", t.popup).put("induk", t.induk ?: ""))
        // Shifting by buang keeps the same tab active after the front is trimmed. With an empty
        // list the clamp range is 0..0, so the index is 0.
        return JSONObject()
            .put("tab", arr)
            .put("aktif", (aktif - buang).coerceIn(0, max(0, arr.length() - 1)))
            .toString()
    }

    /**
     * Urai daftar tab beserta indeks aktifnya dari teks JSON. Entri tanpa url dibuang; indeks aktif
     * dijepit ke jangkauan daftar. Teks null atau gagal urai → daftar kosong dengan indeks 0.
     */
    fun dariJson(json: String?): Pair<List<TabTersimpan>, Int> = try {
        // A null text throws here, and the catch below turns it into an empty list with index 0.
        val ob = JSONObject(json!!)
        val arr = ob.getJSONArray("tab")
        val tabs = (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optString("url").isNotBlank() }
            .map {
                // A missing id or url throws, so the whole parse falls back to an empty list
                // rather than skipping that entry.
                TabTersimpan(it.getString("id"), it.getString("url"), it.optString("judul"),
                    it.optBoolean("popup"), it.optString("induk").ifEmpty { null })
            }
        tabs to ob.optInt("aktif").coerceIn(0, max(0, tabs.size - 1))
    } catch (e: Throwable) {
        emptyList<TabTersimpan>() to 0
    }

    /**
     * Indeks tab yang sebaiknya menggantikan saat [ids]`[buang]` ditutup, atau -1 bila tidak ada
     * sisa. Bila [induk] masih ada di sisa daftar, induk itulah penggantinya; selain itu tab
     * sebelumnya (dijepit ke jangkauan sisa daftar).
     */
    fun penggantiSesudahTutup(ids: List<String>, buang: Int, induk: String?): Int {
        val sisa = ids.filterIndexed { i, _ -> i != buang }
        if (sisa.isEmpty()) return -1
        if (induk != null) {
            // This index is into sisa, the list with the closed tab already removed, not into ids.
            val byInduk = sisa.indexOf(induk)
            if (byInduk >= 0) return byInduk
        }
        // With ids [a,b,c], closing 0 gives 0 (b), and closing 2 gives 1 (b).
        return (buang - 1).coerceAtLeast(0).coerceAtMost(sisa.size - 1)
    }

    /**
     * Indeks tetangga dari tab di [asal]: `asal + 1` bila [geserKeKiri], `asal - 1` bila tidak,
     * atau null kalau indeks itu di luar jangkauan [jumlah].
     */
    fun tetangga(asal: Int, jumlah: Int, geserKeKiri: Boolean): Int? {
        val idx = if (geserKeKiri) asal + 1 else asal - 1
        return idx.takeIf { it in 0 until jumlah }
    }

    /** Teks fallback tengah ubin: host singkat dari [url], atau [judul]; huruf besar. */
    fun huruf(url: String, judul: String): String {
        val host = if (url.startsWith("http")) namaHost(url) else ""
        val sumber = host.ifBlank { judul }
        return (sumber.firstOrNull { it.isLetterOrDigit() } ?: '•').toString().uppercase()
    }

    /** Warna ubin tanpa favicon, diturunkan dari host. */
    fun warna(url: String): Int {
        val palet = intArrayOf(
            0xFFB5121B.toInt(), 0xFF2C8A3F.toInt(), 0xFF4A6B8A.toInt(), 0xFF7A1F8A.toInt(),
            0xFFC26A00.toInt(), 0xFF1A9E92.toInt(), 0xFF5B5BD6.toInt(), 0xFF8A5A3A.toInt(),
        )
        val h = namaHost(url)
        // floorMod keeps the index in 0..7 even when hashCode is negative. The same host always
        // gets the same colour.
        val indeks = Math.floorMod(h.hashCode(), palet.size)
        return palet[indeks]
    }
}
