package com.sollanix.selancar

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pengelola unduhan: daftar tugas (berkas dan video), antrean video lewat yt-dlp,
 * dan penyerahan hasilnya ke Download/Selancar.
 */
object Pengunduh {

    private const val TAG = "Selancar"
    private const val BERKAS = "unduhan.json"

    /** Satu unduhan. [berkas] = berkas dari halaman; selain itu video/suara lewat yt-dlp ([format]). */
    class Tugas(
        val id: String,
        val url: String,
        val judul: String,
        val berkas: Boolean,
        val mime: String? = null,
        val label: String = "",
        val audio: Boolean = false,
        val perkiraan: Long = 0L,
        val format: String = "",
    ) {
        /** "antre" | "jalan" | "selesai" | "gagal" | "batal" */
        @Volatile var status = "antre"
        @Volatile var dibatalkan = false
        /** Naik tiap kali tugas dimulai lagi, supaya pekerja lama tahu ia sudah diambil alih. */
        @Volatile var putaran = 0
        var nama: String? = null
        var uri: String? = null
        var diterima = 0L
        var jumlah = -1L
        var ukuran = 0L
        var persen = 0f
        var kecepatan = 0L
        var eta = 0L
        var penanda: String? = null
        var catatan: String? = null
        var galat: String? = null
        val hidup get() = status == "antre" || status == "jalan"
    }

    private lateinit var app: Context
    private val daftar = mutableListOf<Tugas>()
    private val pendengar = CopyOnWriteArrayList<(Tugas) -> Unit>()
    private val utama by lazy { Handler(Looper.getMainLooper()) }
    /** Video diunduh satu per satu: yt-dlp berat, dan antrean menjaga urutan. */
    private val antrean = Executors.newSingleThreadExecutor()
    /** Proses yt-dlp yang berjalan, agar "batal" bisa menghentikannya. */
    private val proses = ConcurrentHashMap<String, Process>()

    /** Ikat ke konteks app dan muat daftar tersimpan, sekali saja. */
    @Synchronized fun pasang(c: Context) {
        if (::app.isInitialized) return
        app = c.applicationContext
        val f = File(app.filesDir, BERKAS)
        val a = runCatching { JSONArray(f.readText()) }.getOrNull() ?: return
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { o ->
            val t = dariJson(o)
            // Yang sedang jalan saat app mati kembali sebagai terhenti; berkas menyambung dari bagiannya.
            if (t.hidup) { t.status = "gagal"; t.galat = "Terhenti karena Selancar ditutup" }
            if (t.berkas) t.diterima = UnduhBerkas.bagian(app, t.id).length()
            daftar += t
        }
    }

    fun semua(): List<Tugas> = synchronized(daftar) { daftar.toList() }

    fun dengar(f: (Tugas) -> Unit) { pendengar += f }
    fun lepas(f: (Tugas) -> Unit) { pendengar -= f }

    /** Pendengar dipanggil di main thread, karena mereka menyentuh tampilan. */
    private fun kabar(t: Tugas) {
        if (Looper.myLooper() == Looper.getMainLooper()) pendengar.forEach { it(t) }
        else utama.post { pendengar.forEach { it(t) } }
    }

    /** Unduhan berkas baru; [stream] = isi respons yang sudah terbuka, bila ada. */
    fun tambahBerkas(url: String, nama: String, mime: String?, ukuran: Long, penanda: String?, stream: InputStream?): Tugas {
        val t = Tugas(idBaru(), url, nama, true, mime, perkiraan = ukuran)
        t.jumlah = ukuran; t.penanda = penanda; t.status = "jalan"
        tambah(t)
        Thread { UnduhBerkas.jalankan(app, t, stream) }.start()
        return t
    }

    private fun tambah(t: Tugas) {
        synchronized(daftar) { daftar.add(0, t) }
        simpan(); kabar(t)
    }

    /** Mulai lagi tugas yang terhenti; berkas menyambung dari bagiannya. */
    fun ulangi(t: Tugas) {
        t.putaran++
        t.dibatalkan = false
        berkasAkhir(t) {
            t.galat = null; t.catatan = null; t.eta = 0L; t.kecepatan = 0L
            t.status = if (t.berkas) "jalan" else "antre"
        }
        val putaran = t.putaran
        if (t.berkas) Thread { UnduhBerkas.jalankan(app, t, null) }.start()
        else antrean.execute { jalankanVideo(t, putaran) }
    }

    /** Buang bagian yang sudah diterima lalu mulai dari nol. */
    fun ulangDariAwal(t: Tugas) {
        UnduhBerkas.bagian(app, t.id).delete()
        t.diterima = 0L; t.persen = 0f
        ulangi(t)
    }

    fun batal(t: Tugas) {
        t.dibatalkan = true
        UnduhBerkas.hentikan(t.id)
        proses.remove(t.id)?.destroy()
        // UnduhBerkas discards a cancelled file's part, so nothing is left to resume.
        berkasAkhir(t) { t.status = "batal"; t.catatan = null; if (t.berkas) { t.diterima = 0L; t.persen = 0f } }
    }

    fun hapus(t: Tugas) {
        synchronized(daftar) { daftar.remove(t) }
        // Bagian yang tertinggal tak berguna lagi tanpa tugasnya.
        if (t.berkas) UnduhBerkas.bagian(app, t.id).delete() else buang(t.id)
        simpan(); kabar(t)
    }

    /** Kemajuan saja: cukup kabari, tak perlu menulis daftar. */
    fun berkasBerubah(t: Tugas) = kabar(t)

    /** Terapkan keadaan baru, simpan daftar, lalu kabari pendengar. */
    fun berkasAkhir(t: Tugas, ubah: () -> Unit) {
        synchronized(daftar) { ubah() }
        simpan(); kabar(t)
    }

    /**
     * Salin [file] ke Download/Selancar lewat MediaStore. [mime] null = hasil yt-dlp:
     * namanya judul + ekstensi berkas. Hasil: uri dan nama akhir (MediaStore bisa menamai ulang).
     */
    fun keDownload(file: File, judul: String, audio: Boolean, mime: String?): Pair<Uri, String> {
        val ext = file.extension.lowercase()
        val nama = if (mime != null) judul
            else judul.replace(Regex("[\\u0000-\\u001f/\\\\\"*:<>?|]"), "_").trim().take(150).ifEmpty { "video" } + ".$ext"
        val jenis = mime ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: if (audio) "audio/mp4" else "video/mp4"
        val cr = app.contentResolver
        val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, nama)
            put(MediaStore.MediaColumns.MIME_TYPE, jenis)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Selancar")
            // Tertunda selama disalin, agar app lain tak melihat berkas setengah jadi.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }) ?: throw IOException("Download menolak berkas baru")
        try {
            (cr.openOutputStream(uri) ?: throw IOException("Download tak bisa ditulis")).use { k ->
                file.inputStream().use { it.copyTo(k) }
            }
            cr.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: Exception) {
            runCatching { cr.delete(uri, null, null) }
            throw e
        }
        val akhir = runCatching {
            cr.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
        return uri to (akhir ?: nama)
    }

    // ---- video ----

    /** Tombol unduh di halaman video: cari pilihan mutu dengan yt-dlp, lalu tampilkan lembar mutu. */
    fun unduhVideo(activity: Activity, url: String) {
        if (DilarangUnduh.cocok(url)) {
            Toast.makeText(activity, DilarangUnduh.PESAN, Toast.LENGTH_LONG).show(); return
        }
        pasang(activity)
        Toast.makeText(activity, "Mencari pilihan mutu…", Toast.LENGTH_SHORT).show()
        // yt-dlp (dan permintaan kuki) bisa makan beberapa detik: jangan di main thread.
        Thread {
            val hasil = runCatching { info(url) }
            activity.runOnUiThread {
                hasil.fold({ info ->
                    val judul = info.optString("title").ifBlank { namaHost(url) }
                    LembarPro(activity).unduh(judul, namaHost(url), PilihanMutu.dari(info)) { p ->
                        val t = Tugas(idBaru(), url, judul, false, null, p.label, p.audio, p.ukuran, p.format)
                        tambah(t)
                        antrean.execute { jalankanVideo(t, 0) }
                        Toast.makeText(activity, "Mengunduh ${p.label} — kemajuannya di menu Unduhan", Toast.LENGTH_LONG).show()
                    }
                }, { Toast.makeText(activity, it.message ?: "Gagal mencari video", Toast.LENGTH_LONG).show() })
            }
        }.start()
    }

    /** Metadata halaman dari `yt-dlp -j`. */
    private fun info(url: String): JSONObject {
        val kuki = BerkasKuki.tulisUntuk(app, url)
        var json: String? = null
        val galat = try {
            ytDlp(listOf("-j"), url, kuki, null) { if (json == null && it.startsWith("{")) json = it }
        } finally { kuki?.delete() }
        galat?.let { Log.w(TAG, "yt-dlp -j $url: $it") }
        return json?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: throw IOException("Tak ada video yang bisa diunduh di halaman ini.")
    }

    /**
     * Jalankan yt-dlp dengan [args] untuk [url]; tiap baris keluarannya ke [baris].
     * Hasil: null bila berhasil, selain itu sebab dari baris ERROR terakhir.
     */
    private fun ytDlp(args: List<String>, url: String, kuki: File?, id: String?, baris: (String) -> Unit): String? {
        val pb = ProcessBuilder(listOf("yt-dlp", "--no-playlist") +
            (kuki?.let { listOf("--cookies", it.path) } ?: emptyList()) + args + url)
            .redirectErrorStream(true)
        // Judul berhuruf non-ASCII tetap utuh walau locale sistemnya C.
        pb.environment()["PYTHONIOENCODING"] = "utf-8"
        val p = try { pb.start() } catch (e: IOException) {
            throw IOException("yt-dlp tidak ditemukan — unduhan video belum bisa dipakai.", e)
        }
        id?.let { proses[it] = p }
        try {
            var galat: String? = null
            p.inputStream.bufferedReader().forEachLine {
                if (it.startsWith("ERROR:")) galat = it.removePrefix("ERROR:").trim() else baris(it)
            }
            val kode = p.waitFor()
            return if (kode == 0) null else galat ?: "yt-dlp berhenti (kode $kode)"
        } finally { id?.let { proses.remove(it) } }
    }

    private val KEMAJUAN = Regex("""^\[download\]\s+([\d.]+)%(?:.*ETA\s+(\d+(?::\d+)*))?""")

    /** Satu tugas video, di pekerja antrean. */
    private fun jalankanVideo(t: Tugas, putaran: Int) {
        // Dibatalkan atau diambil alih selagi menunggu giliran.
        if (t.putaran != putaran || t.status != "antre") return
        berkasAkhir(t) { t.status = "jalan"; t.persen = 0f; t.eta = 0L }
        val dir = File(app.cacheDir, "video").apply { mkdirs() }
        val kuki = BerkasKuki.tulisUntuk(app, t.url)
        try {
            // "video,audio" diunduh sebagai dua berkas; kemajuan dibagi rata antar bagian.
            val bagian = t.format.split(',').size
            var ke = -1
            var terakhir = 0L
            val galat = ytDlp(listOf("--newline", "-o", File(dir, "${t.id}.%(format_id)s.%(ext)s").path) +
                Pilihan(t.label, t.perkiraan, t.audio, t.format).args, t.url, kuki, t.id) { b ->
                if (b.startsWith("[download] Destination:") || b.endsWith("has already been downloaded")) ke++
                val m = KEMAJUAN.find(b) ?: return@ytDlp
                t.persen = ((ke.coerceAtLeast(0) * 100f + (m.groupValues[1].toFloatOrNull() ?: 0f)) / bagian)
                    .coerceAtMost(99.9f)
                t.eta = m.groupValues[2].takeIf { it.isNotEmpty() }
                    ?.split(':')?.fold(0L) { a, s -> a * 60 + s.toLong() } ?: 0L
                val kini = System.currentTimeMillis()
                if (kini - terakhir >= 400) { terakhir = kini; kabar(t) }
            }
            if (t.dibatalkan || t.putaran != putaran) { if (t.dibatalkan) buang(t.id); return }
            if (galat != null) throw IOException("Unduhan video gagal ($galat)")
            val jadi = dir.listFiles { f ->
                f.name.startsWith("${t.id}.") && !f.name.contains(".part") && !f.name.endsWith(".ytdl")
            }.orEmpty()
            val hasil = if (bagian > 1) {
                val video = jadi.firstOrNull { Gabung.punya(it, "video/") }
                val suara = jadi.firstOrNull { it != video && Gabung.punya(it, "audio/") }
                if (video == null || suara == null) throw IOException("Bagian video atau suaranya tak terunduh")
                File(dir, "${t.id}-gabung.mp4").also {
                    try { Gabung.jalankan(video, suara, it) } catch (e: Exception) {
                        throw IOException("Gagal menggabungkan video dan suara", e)
                    }
                }
            } else jadi.maxByOrNull { it.length() } ?: throw IOException("yt-dlp tak menghasilkan berkas")
            val (uri, nama) = try { keDownload(hasil, t.judul, t.audio, null) } catch (e: Exception) {
                throw IOException("Gagal menyimpan ke Download: ${e.message}", e)
            }
            berkasAkhir(t) {
                t.uri = uri.toString(); t.nama = nama; t.ukuran = hasil.length()
                t.status = "selesai"; t.persen = 100f; t.eta = 0L
            }
            buang(t.id)
        } catch (e: Exception) {
            Log.w(TAG, "unduh video ${t.url}", e)
            // Proses yang dihentikan "batal" juga berakhir di sini; sisanya dibuang, statusnya tetap.
            if (t.dibatalkan) buang(t.id)
            else if (t.putaran == putaran) berkasAkhir(t) { t.status = "gagal"; t.galat = e.message ?: "Unduhan video gagal" }
        } finally {
            // Berkas kuki memuat sesi akun: jangan dibiarkan tergeletak.
            kuki?.delete()
        }
    }

    /** Hapus berkas kerja yt-dlp milik tugas [id]. */
    private fun buang(id: String) {
        File(app.cacheDir, "video").listFiles { f -> f.name.startsWith("$id.") || f.name.startsWith("$id-") }
            ?.forEach { it.delete() }
    }

    // ---- simpanan ----

    /** Tulis daftar ke berkas sementara lalu ganti, agar tak tertinggal setengah jadi. */
    private fun simpan() {
        val a = JSONArray()
        synchronized(daftar) { daftar.forEach { a.put(keJson(it)) } }
        synchronized(this) {
            runCatching {
                val sementara = File(app.filesDir, "$BERKAS.tmp")
                sementara.writeText(a.toString())
                sementara.renameTo(File(app.filesDir, BERKAS))
            }.onFailure { Log.w(TAG, "simpan unduhan", it) }
        }
    }

    private fun keJson(t: Tugas) = JSONObject().put("id", t.id).put("url", t.url).put("judul", t.judul)
        .put("berkas", t.berkas).put("mime", t.mime).put("label", t.label).put("audio", t.audio)
        .put("perkiraan", t.perkiraan).put("format", t.format).put("status", t.status)
        .put("nama", t.nama).put("uri", t.uri).put("diterima", t.diterima).put("jumlah", t.jumlah)
        .put("ukuran", t.ukuran).put("persen", t.persen.toDouble()).put("penanda", t.penanda).put("galat", t.galat)

    private fun dariJson(o: JSONObject): Tugas {
        // optString memberi "" untuk kunci yang tak ada; yang boleh kosong dibaca jadi null.
        fun teks(k: String) = if (o.isNull(k)) null else o.optString(k)
        return Tugas(o.getString("id"), o.getString("url"), o.optString("judul"), o.optBoolean("berkas"),
            teks("mime"), o.optString("label"), o.optBoolean("audio"), o.optLong("perkiraan"), o.optString("format")
        ).apply {
            status = o.optString("status", "gagal"); nama = teks("nama"); uri = teks("uri")
            diterima = o.optLong("diterima"); jumlah = o.optLong("jumlah", -1L); ukuran = o.optLong("ukuran")
            persen = o.optDouble("persen", 0.0).toFloat(); penanda = teks("penanda"); galat = teks("galat")
        }
    }
}
