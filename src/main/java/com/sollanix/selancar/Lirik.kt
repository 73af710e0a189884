package com.sollanix.selancar

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

object Lirik {

    private const val TAG = "Selancar"

    /** Pasangan [mm:ss.xx] atau [mm:ss.xxx] — fraksi boleh memakai titik atau titik dua. */
    private val tagWaktu = Regex("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]")

    /**
     * Urai isi berformat LRC menjadi baris-baris yang sudah diurut menurut waktu.
     * Baris tanpa penanda waktu (metadata penanda, atau format teks biasa) diabaikan
     * — sehingga teks biasa mengembalikan daftar kosong, dan pemanggil jatuh ke teks biasa.
     * Mendukung satu baris bisa membawa beberapa penanda waktu, dan tag [offset:].
     */
    fun uraiLrc(isi: String): List<BarisLirik> {
        val hasil = mutableListOf<BarisLirik>()
        var offset = 0L
        for (mentah in isi.lineSequence()) {
            val line = mentah.trim().removePrefix("\uFEFF")
            val tagOffset = Regex("^\\[offset:\\s*([+-]?\\d+)]", RegexOption.IGNORE_CASE).find(line)
            if (tagOffset != null) {
                offset = tagOffset.groupValues[1].toLong()
                continue
            }
            val tags = tagWaktu.findAll(line).toList()
            // A line counts only if a time tag opens it. The text is whatever follows the last
            // tag, so "[00:12.00][00:40.00]Chorus" gives two lines with the same text.
            if (tags.isEmpty() || tags.first().range.first != 0) continue   // metadata bertag non-waktu
            val teks = line.substring(tags.last().range.last + 1).trim()
            for (t in tags) {
                val fraksi = t.groupValues[3]
                val fr = when (fraksi.length) {
                    0 -> 0L
                    // The fraction is scaled to milliseconds: ".5" gives 500, ".45" gives 450,
                    // ".123" gives 123.
                    1 -> fraksi.toLong() * 100
                    2 -> fraksi.toLong() * 10
                    else -> fraksi.take(3).toLong()
                }
                // For example, [01:02.50] gives 60000 + 2000 + 500 = 62500 ms.
                val ms = t.groupValues[1].toLong() * 60_000L + t.groupValues[2].toLong() * 1000L + fr
                // The offset is subtracted, so a positive value shows lines earlier. It applies
                // only to lines after its tag, and results are clamped at zero.
                hasil += BarisLirik((ms - offset).coerceAtLeast(0), teks)
            }
        }
        // Multi-tag lines add out-of-order entries, so sorting is required because barisKini
        // relies on ascending ms. The sort is stable, so equal times keep file order.
        return hasil.sortedBy { it.ms }
    }

    /**
     * Susun isi lirik menjadi daftar baris: terwaktu (BarisLirik.ms >= 0) bila LRC,
     * atau teks biasa (ms = -1) — baris ujung kosong dipangkas, dan baris kosong di
     * tengah DIPERTAHANKAN (di sanalah bait dipisah).
     */
    fun urai(isi: String): List<BarisLirik> {
        val lrc = uraiLrc(isi)
        if (lrc.isNotEmpty()) return lrc
        return isi.lines().map { it.trim() }
            .dropWhile { it.isEmpty() }
            .dropLastWhile { it.isEmpty() }
            .map { BarisLirik(-1, it) }
    }

    /**
     * Indeks baris yang aktif pada posisi [ms] untuk lirik terwaktu [d], dengan
     * pencarian biner. Mengembalikan -1
     * bila daftar kosong, teks biasa (ms = -1), atau [ms] sebelum baris pertama.
     */
    fun barisKini(d: List<BarisLirik>, ms: Long): Int {
        // Only the first element is checked, because urai returns either all timed lines or all ms
        // = -1.
        if (d.isEmpty() || d[0].ms < 0) return -1
        var lo = 0
        var hi = d.size - 1
        var hasil = -1
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            // Using <= returns the last line whose time has been reached, so among equal times the
            // later entry wins.
            if (d[mid].ms <= ms) {
                hasil = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return hasil
    }

    /**
     * Lirik terselarak (frame USLT) dari header ID3v2. Berformat: sandi (1 B),
     * bahasa (3 B ISO-639-2), deskripsi (diakhiri 1 atau 2 nol), lalu teks lirik hingga akhir.
     * Mengembalikan null bila frame terlalu pendek, deskripsi tak berakhir, atau lirik kosong.
     */
    fun dariUslt(b: ByteArray): String? {
        if (b.size < 5) return null
        val sandi = b[0].toInt()
        val charset = when (sandi) {
            // With this charset the BOM is read and dropped. Without a BOM the text is decoded as
            // big-endian.
            1 -> Charsets.UTF_16          // UTF-16 dengan BOM
            2 -> Charsets.UTF_16BE        // UTF-16 tanpa BOM (Big Endian)
            3 -> Charsets.UTF_8
            else -> Charsets.ISO_8859_1
        }
        var i = 4                         // lewati sandi + 3 byte bahasa
        if (sandi == 1 || sandi == 2) {
            // Terminator deskripsi = 2 byte nol, berdampingan, berjajar genap dari i.
            while (i + 1 < b.size && !(b[i] == 0.toByte() && b[i + 1] == 0.toByte())) i += 2
            i += 2
        } else {
            // Terminator deskripsi = 1 byte nol.
            while (i < b.size && b[i] != 0.toByte()) i++
            i += 1
        }
        // Without a terminator, i has moved past the end, so this returns null.
        if (i >= b.size) return null
        // Tebas nol, spasi dan newline di muka dan di ekor.
        val teks = String(b, i, b.size - i, charset).trim('\u0000', ' ', '\n')
        return teks.ifBlank { null }
    }

    /**
     * Bersihkan judul/penyanyi dari tetek-bengek yang dibubuhkan pengunggah —
     * (Official Video), [Lyrics], resolusi 1080p, dll. — agar fallback lrclib.net cocok.
     * Mengembalikan pasangan (judul, penyanyi) bersih.
     */
    fun bersihkan(judul: String, penyanyi: String): Pair<String, String> {
        // Tebas tag dalam kurung siku/kurung yang memuat kata tetek-bengek umum.
        var j = judul.replace(
            Regex("""\s*[(\[][^)\]]*(official|video|lyric|lirik|audio|mv|hd|4k|720p|1080p|480p|visuali[sz]er|live)[^)\]]*[)\]]""",
                RegexOption.IGNORE_CASE), ""
        )
        j = j.replace(Regex("""\s+\d{3,4}p$"""), "")                   // resolusi ekor (1080p)
        j = j.replace(Regex("""\s+(official\s+)?(music\s+)?video$""", RegexOption.IGNORE_CASE), "")
        j = j.replace(Regex("""\s+"""), " ").trim()
        // Penyanyi bernilai placeholder dianggap kosong.
        var p = penyanyi.takeIf {
            it.isNotBlank() && !it.equals("<unknown>", true) && !it.equals("tak dikenal", true)
        }.orEmpty()
        // Bila penyanyi kosong tetapi judul berformat "Penyanyi - Judul", belah.
        Regex("""^(.+?)\s+[-–—|]\s+(.+)$""").find(j)?.let { m ->
            if (p.isEmpty()) {
                p = m.groupValues[1].trim()
                j = m.groupValues[2].trim()
            } else if (m.groupValues[1].trim().equals(p, ignoreCase = true)) {
                // Penyanyi sudah ada & judul diawali namanya → buang awalan. Bila penyanyi
                // TIDAK cocok, biarkan judul utuh (bisa jadi tanda pisah bawaan).
                j = m.groupValues[2].trim()
            }
        }
        // This runs after the split, so a "feat." part is removed only from the title, not from
        // the artist.
        j = j.replace(Regex("""\s+(ft\.?|feat\.?)\s+.*$""", RegexOption.IGNORE_CASE), "").trim()
        return j to p
    }

    // ---- Lirik tersimpan di filesDir/lirik/ -----------------------------------------
    // Kunci berkas = SHA-1 uri pendek (konsisten lintas pemanggilan, non-aman-kripto).

    /** Lama hening lirik sebelum pencarian diulang, per lagu (ms). */
    private const val JEDA_TAK_ADA = 7L * 24 * 60 * 60 * 1000

    /**
     * Keeps the first 24 hex characters (96 bits) of the SHA-1 of the URI's UTF-8 bytes, so the
     * same URI always maps to the same file names.
     */
    private fun kunci(uri: String): String =
        MessageDigest.getInstance("SHA-1").digest(uri.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)

    private fun folder(c: Context) = File(c.filesDir, "lirik").apply { mkdirs() }

    /**
     * Baca lirik tersimpan untuk [uri]: isi berkas .lrc bila ada; "" bila pernah dicari
     * tetapi tak ada ([JEDA_TAK_ADA] belum lewat) → jangan tembak lrclib; null bila
     * belum pernah dicari (atau hening sudah lewat) → saatnya fetch.
     */
    fun simpanan(c: Context, uri: String): String? {
        val lrc = File(folder(c), "${kunci(uri)}.lrc")
        val coret = File(folder(c), "${kunci(uri)}.tidak")
        if (lrc.exists()) return lrc.readText()
        // The marker's age comes from its modification time. simpan rewrites it, which restarts
        // the 7-day (604,800,000 ms) wait. An existing .lrc always takes precedence.
        if (coret.exists() && System.currentTimeMillis() - coret.lastModified() < JEDA_TAK_ADA) return ""
        return null
    }

    /** Simpan hasil pencarian untuk [uri]: lirik → .lrc (berkas coretan dibersihkan);
     *  null atau kosong → coretan stempel-waktu, .lrc dibersihkan. */
    fun simpan(c: Context, uri: String, isi: String?) {
        val lrc = File(folder(c), "${kunci(uri)}.lrc")
        val coret = File(folder(c), "${kunci(uri)}.tidak")
        if (!isi.isNullOrBlank()) {
            // Storing lyrics and storing a marker each delete the other file, so at most one of
            // them is left.
            lrc.writeText(isi); coret.delete()
        } else {
            coret.writeText(""); lrc.delete()
        }
    }

    /** Lupakan cache lirik [uri]. */
    fun lupakan(c: Context, uri: String) {
        File(folder(c), "${kunci(uri)}.lrc").delete()
        File(folder(c), "${kunci(uri)}.tidak").delete()
    }

    /**
     * Berkas .lrc di folder yang SAMA dengan musik di MediaStore (RELATIVE_PATH identik,
     * nama = nama berkas audio tanpa ekstensi + ".lrc"). Mengembalikan null bila lagu
     * bukan entri MediaStore, berkas tak ada, atau pembacaan gagal.
     */
    fun lrcDekat(c: Context, lagu: Uri): String? {
        if (lagu.authority != MediaStore.AUTHORITY) return null    // hanya entri MediaStore
        return runCatching {
            var nama = ""; var dir = ""
            c.contentResolver.query(
                lagu, arrayOf(MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.RELATIVE_PATH),
                null, null, null
            )?.use { if (it.moveToFirst()) { nama = it.getString(0) ?: ""; dir = it.getString(1) ?: "" } }
            // runCatching is inline, so this return exits lrcDekat itself.
            if (nama.isEmpty()) return null
            val koleksi = MediaStore.Files.getContentUri("external")  // koleksi berkas eksternal
            c.contentResolver.query(
                koleksi, arrayOf(MediaStore.Files.FileColumns._ID),
                "${MediaStore.Files.FileColumns.RELATIVE_PATH}=? AND ${MediaStore.Files.FileColumns.DISPLAY_NAME}=?",
                arrayOf(dir, "${nama.substringBeforeLast('.')}.lrc"), null
            )?.use {
                if (it.moveToFirst())
                    c.contentResolver.openInputStream(
                        ContentUris.withAppendedId(koleksi, it.getLong(0))
                    )?.use { s -> s.readBytes().decodeToString() }
                else null
            }
        }.getOrNull()
    }

    private const val UA = "Selancar (https://selancar.example)"

    /**
     * Lirik dari lrclib.net sebagai fallback terakhir: mula-mula
     * coba [GET /api/get], lalu jatuh ke [GET /api/search] dengan kandidat berdurasi
     * selisih paling banyak 5 detik. Mengutamakan entri `syncedLyrics` (LRC disinkronkan);
     * jatuh ke `plainLyrics`. Judul & penyanyi dibersihkan lebih dulu ([bersihkan]).
     * Kegagalan jaringan atau JSON tak terbaca → `null`.
     * Memblokir — panggil dari latar.
     */
    fun lrclib(m: Media, durasiMs: Long): String? {
        val (judul, penyanyi) = bersihkan(m.judul, m.penyanyi)
        if (judul.isBlank()) return null
        // 1) Cocok tepat bila penyanyi masih diketahui.
        if (penyanyi.isNotBlank()) {
            // Duration is sent as whole seconds, truncated: 215900 ms becomes 215. It is left out
            // when unknown.
            val detik = if (durasiMs > 0) "&duration=${durasiMs / 1000}" else ""
            val url = "https://lrclib.net/api/get?track_name=${enc(judul)}" +
                "&artist_name=${enc(penyanyi)}$detik"
            // An unparsable or lyric-less exact match falls through to the search below.
            fetch(url)?.let { body ->
                runCatching { lyricsOf(JSONObject(body)) }.getOrNull()?.let { return it }
            }
        }
        // 2) Jatuh ke pencarian; pilih kandidat berdurasi cocok yang punya LRC.
        val q = "$penyanyi $judul".trim()
        val cari = fetch("https://lrclib.net/api/search?q=${enc(q)}") ?: return null
        val arr = runCatching { JSONArray(cari) }.getOrNull() ?: return null
        val kandidat = (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { durasiMs <= 0 || kotlin.math.abs(it.optDouble("duration", 0.0) * 1000 - durasiMs) <= 5000 }
        // A JSON null can come back from optString as the text "null", so it is treated as empty.
        val pilih = kandidat.firstOrNull { !it.optString("syncedLyrics").let { s -> s.isBlank() || s == "null" } }
            ?: kandidat.firstOrNull()
        return pilih?.let { lyricsOf(it) }
    }

    /**
     * Form encoding turns spaces into '+'.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** GET JSON lrclib: teks body, atau `null` pada apa pun yang bukan 200. */
    private fun fetch(url: String): String? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Connect and read each get 10 s. Failures are logged and yield null.
        conn.connectTimeout = 10_000; conn.readTimeout = 10_000
        conn.setRequestProperty("User-Agent", UA)
        if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); null }
        else conn.inputStream.use { it.readBytes().decodeToString() }
    }.onFailure { Log.w(TAG, "lrclib", it) }.getOrNull()

    private fun lyricsOf(obj: JSONObject): String? {
        val synced = obj.optString("syncedLyrics")
        if (synced.isNotBlank() && synced != "null") return synced
        val plain = obj.optString("plainLyrics")
        return plain.takeIf { it.isNotBlank() && it != "null" }
    }
}
