package com.sollanix.selancar

import android.content.Context
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Riwayat menyimpan *alamat* yang pernah dikunjungi — bukan isinya. Dari data ini
 * omnibox menyarankan alamat yang cocok dengan ketikan.
 *
 * Penyimpanan: app-internal files/riwayat.json, ditulis lewat penulis tunggal agar
 * tidak saling timpa. Saran dihitung dari memori (data di RAM saat muat pertama).
 */
object Riwayat {
    /**
     * The file name is shared by the writer in simpan, which also uses it as the base of its
     * temporary name.
     */
    private const val BERKAS = "riwayat.json"
    const val MAKS = 1000

    @Volatile private var dimuat = false
    @Volatile private var isi: List<Kunjungan> = emptyList()
    private val penulis: ExecutorService = Executors.newSingleThreadExecutor()

    // ---- murni (bisa diuji tanpa Android) ----

    /** Hanya alamat sungguhan yang layak disimpan — halaman kosong bukan riwayat. */
    fun layak(url: String?): Boolean =
        url != null && (url.startsWith("https://") || url.startsWith("http://"))

    /**
     * Alamat pendek: tanpa "https://" / "http://" dan garis miring penutup, jadi satu halaman
     * satu entri. "www." dibiarkan — peringkat 1 di [cocok] melompatinya.
     */
    fun pendekkan(url: String): String =
        url.removePrefix("https://").removePrefix("http://").removeSuffix("/")

    /**
     * Catat satu kunjungan: taruh di atas (terbaru), dedup berdasar alamat pendek
     * (kunjungan baru menggantikan yang lama), pangkas ke [MAKS].
     * Judul kosong mewarisi judul lama dari alamat yang sama.
     */
    fun catat(daftar: List<Kunjungan>, url: String, judul: String, waktu: Long): List<Kunjungan> {
        val pendek = pendekkan(url)
        val lama = daftar.firstOrNull { it.alamatPendek == pendek }
        // A blank title keeps the title of the replaced entry. If there is no earlier entry, the
        // title is an empty string.
        val judulFinal = judul.ifBlank { lama?.judul ?: "" }
        val baru = Kunjungan(url, judulFinal, waktu)
        // The new entry goes to the front and any older entry with the same short address is
        // removed, so each address appears once. With 1000 distinct entries and a new address,
        // 1001 items result and take drops the oldest one at the end.
        return (listOf(baru) + daftar.filterNot { it.alamatPendek == pendek }).take(MAKS)
    }

    /** Ganti judul alamat yang sudah ada. */
    fun gantiJudul(daftar: List<Kunjungan>, url: String, judul: String): List<Kunjungan> {
        // A blank title returns the list unchanged, so a known title is never overwritten with
        // nothing.
        if (judul.isBlank()) return daftar
        val pendek = pendekkan(url)
        return daftar.map { if (it.alamatPendek == pendek) it.copy(judul = judul) else it }
    }

    /**
     * Saran untuk ketikan, diurut dari paling relevan:
     * 0 = alamat pendeknya (tanpa "https://") dimulai dengan ketikan
     * 1 = bagian setelah titik pertama dimulai dengan ketikan
     * 2 = alamat atau judul memuat ketikan di mana saja
     * Dalam satu peringkat, yang paling baru menang. Ketikan kosong = tak ada saran.
     */
    fun cocok(daftar: List<Kunjungan>, ketikan: String, n: Int = 8): List<Kunjungan> {
        val q = ketikan.trim().lowercase()
        // The typed text is trimmed, lowercased and shortened with the same pendekkan as stored
        // entries, so both sides are compared in one form.
        val alamat = pendekkan(q)
        if (alamat.isEmpty()) return emptyList()
        return daftar.mapNotNull { k ->
            val peringkat = peringkat(alamat, k)
            if (peringkat < 0) null else peringkat to k
        }
            .sortedWith(compareBy<Pair<Int, Kunjungan>> { it.first }.thenByDescending { it.second.waktu })
            .take(n)
            .map { it.second }
    }

    private fun peringkat(pendek: String, k: Kunjungan): Int {
        val url = k.alamatPendek.lowercase()
        return when {
            url.startsWith(pendek) -> 0
            url.substringAfter('.').startsWith(pendek) -> 1   // setelah "www." / subdomain
            url.contains(pendek) || k.judul.lowercase().contains(pendek) -> 2
            else -> -1
        }
    }

    // ---- murni: JSON ----

    @Throws(JSONException::class)
    fun keJson(daftar: List<Kunjungan>): String {
        val arr = JSONArray()
        for (k in daftar) {
            arr.put(JSONObject().put("u", k.url).put("j", k.judul).put("w", k.waktu))
        }
        return arr.toString()
    }

    fun dariJson(teks: String): List<Kunjungan> = runCatching {
        val arr = JSONArray(teks)
        buildList {
            for (i in 0 until arr.length()) {
                // Items that are not objects, or that have a blank "u", are skipped. A missing "j"
                // becomes "" and a missing "w" becomes 0. Text that cannot be parsed at all yields
                // an empty list.
                val o = arr.optJSONObject(i) ?: continue
                val url = o.optString("u").takeIf { it.isNotBlank() } ?: continue
                add(Kunjungan(url, o.optString("j"), o.optLong("w")))
            }
        }
    }.getOrDefault(emptyList())

    // ---- tipis: istirahat di disk ----

    fun semua(ctx: Context): List<Kunjungan> {
        muat(ctx)
        return isi
    }

    /**
     * This does not call muat, so it returns an empty list until something has loaded the history.
     */
    fun salinan(): List<Kunjungan> = isi

    fun kunjungi(ctx: Context, url: String?, judul: String) {
        if (!layak(url)) return
        muat(ctx)
        // layak has already rejected a null url on the line above.
        isi = catat(isi, url!!, judul, System.currentTimeMillis())
        simpan(ctx)
    }

    fun judul(ctx: Context, url: String?, judul: String) {
        if (!layak(url) || judul.isBlank()) return
        muat(ctx)
        isi = gantiJudul(isi, url!!, judul)
        simpan(ctx)
    }

    fun hapusSemua(ctx: Context) {
        // Marked as loaded, so a later muat does not bring back the file that simpan is about to
        // replace; the lock waits for a load already under way.
        synchronized(this) { isi = emptyList(); dimuat = true }
        simpan(ctx)
    }

    fun muat(ctx: Context) {
        // The volatile flag lets callers skip the lock once loading is done. The second check
        // inside the lock means only one thread reads the file.
        if (dimuat) return
        synchronized(this) {
            if (!dimuat) {
                val berkas = File(ctx.filesDir, BERKAS)
                isi = if (berkas.exists()) dariJson(berkas.readText()) else emptyList()
                dimuat = true
            }
        }
    }

    private fun simpan(ctx: Context) {
        // The list is captured now. The single writer thread writes these snapshots in the order
        // they were queued, so the most recent call lands on disk last.
        val salinan = isi
        val dir = ctx.filesDir
        penulis.execute {
            // Tulis ke berkas sementara lalu ganti: penulisan terputus tak
            // meninggalkan riwayat setengah jadi.
            runCatching {
                val sementara = File(dir, "$BERKAS.tmp")
                sementara.writeText(keJson(salinan))
                sementara.renameTo(File(dir, BERKAS))
            }
        }
    }
}
