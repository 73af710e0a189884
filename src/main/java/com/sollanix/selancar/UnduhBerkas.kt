package com.sollanix.selancar

import android.content.Context
import android.util.Log
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Motor unduhan berkas: menarik berkas ke berkas bagian dan menyambung lagi
 * dengan Range bila sambungannya terputus.
 */
object UnduhBerkas {

    private const val TAG = "Selancar"
    const val UA =
        "Mozilla/5.0 (Android 14; Mobile; rv:146.0) Gecko/146.0 Firefox/146.0"

    /** Jeda sebelum menyambungkan lagi — makin lama makin sabar (milidetik). */
    private val jeda = longArrayOf(2000L, 5000L, 10000L, 20000L, 30000L, 60000L, 60000L, 60000L)

    /** Batas ukuran yang masih boleh diulang dari awal tanpa bertanya (1 MiB). */
    const val ULANG_MURAH = 1024L * 1024L

    /** Koneksi yang sedang terbuka, disimpan agar bisa ditutup paksa saat "stop". */
    private val terbuka = ConcurrentHashMap<String, Closeable>()

    fun bagian(ctx: Context, id: String): File =
        File(ctx.noBackupFilesDir, "unduh-berkas/$id.bagian")

    /**
     * Tafsir jawaban server: lanjut dari mana, mulai ulang, atau berhenti.
     *
     * Awal potongan dari Content-Range harus sama dengan [diterima]; kalau tidak,
     * potongan itu tak boleh ditempelkan ke berkas yang sudah ada.
     */
    fun rencana(
        kode: Int,
        contentRange: String?,
        diterima: Long,
        jumlah: Long,
    ): Rencana {
        // Group 1 is the start or "*", group 3 is the total or "*". "bytes 500-999/1000" gives
        // start 500 and total 1000. A "*" does not parse as a number, so it becomes null or -1.
        val angka = contentRange
            ?.let { Regex("""bytes\s+(\d+|\*)(?:-(\d+))?/(\d+|\*)""", RegexOption.IGNORE_CASE).find(it) }
        val panjang = angka?.groupValues?.get(3)?.toLongOrNull() ?: -1L

        return when (kode) {
            HttpURLConnection.HTTP_PARTIAL -> {
                val mulai = angka?.groupValues?.get(1)?.toLongOrNull()
                when {
                    // potongan mulai tepat di ujung yang sudah diterima
                    mulai != null && mulai == diterima -> Rencana.Lanjut(if (panjang > 0) panjang else jumlah)
                    // Only reached when diterima is not 0, so the partial file must be thrown
                    // away.
                    mulai == 0L -> Rencana.Ulang // server mengirim dari awal: mulai ulang
                    else -> Rencana.Tolak("Server mengirim potongan yang salah (mulai $mulai, diminta $diterima)")
                }
            }
            HttpURLConnection.HTTP_OK -> {
                // 200 = server mengirim seluruh berkas, bukan sambungan.
                if (diterima == 0L) Rencana.Ulang else rencanaMahal(
                    diterima,
                    "Server tak bisa menyambung (berkasnya berubah atau tak mendukung)",
                )
            }
            416 -> {
                // 416 = Range di luar berkas. Dianggap lengkap hanya kalau cocok dengan
                // panjang dari server atau jumlah yang dicatat; selain itu berkasnya berubah.
                if (panjang > 0 && diterima == panjang) Rencana.Lengkap
                else if (jumlah > 0 && diterima == jumlah) Rencana.Lengkap
                else rencanaMahal(diterima, "Berkas di server berubah")
            }
            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN ->
                Rencana.Tolak("Server menolak menyambung ($kode) — mungkin butuh login. Buka lagi tautannya di Selancar.")
            HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_GONE ->
                Rencana.Tolak("Berkas sudah tidak ada di server ($kode)")
            HttpURLConnection.HTTP_CLIENT_TIMEOUT, 429 -> Rencana.CobaLagi("server sibuk ($kode)")
            else -> if (kode in 500..599) Rencana.CobaLagi("server sibuk ($kode)")
                else Rencana.Tolak("Server menjawab $kode")
        }
    }

    /** Yang masih kecil diulang dari nol; yang sudah besar ditolak dan diserahkan ke pengguna. */
    private fun rencanaMahal(diterima: Long, sebab: String): Rencana = when {
        // At exactly 1 MiB the download still restarts without asking.
        diterima <= ULANG_MURAH -> Rencana.Ulang
        else -> Rencana.Tolak("$sebab — sudah ${PilihanMutu.teksUkuran(diterima)}. Ketuk \"Ulang dari awal\" kalau tetap mau.")
    }

    /** Penanda untuk If-Range: ETag kuat dahulu, baru Last-Modified. */
    fun penanda(etag: String?, diubah: String?): String? {
        val e = etag?.trim()
        // Weak ETags are skipped because If-Range only works with a strong validator.
        if (!e.isNullOrEmpty() && !e.startsWith("W/")) return e
        return diubah?.trim()?.takeIf { it.isNotEmpty() }
    }

    sealed class Rencana {
        data class Lanjut(val jumlah: Long) : Rencana()
        object Ulang : Rencana()
        object Lengkap : Rencana()
        data class Tolak(val pesan: String) : Rencana()
        data class CobaLagi(val sebab: String) : Rencana()
    }

    /** Hentikan koneksi macet — dipanggil saat "stop" supaya tak menunggu 60 detik. */
    fun hentikan(id: String) { terbuka.remove(id)?.let { runCatching { it.close() } } }

    /**
     * Jalankan satu unduhan sampai beres, dibatalkan, atau gagal, lalu catat hasilnya
     * di tugasnya.
     */
    fun jalankan(app: Context, t: Pengunduh.Tugas, awal: InputStream?) {
        // Kept so the code can tell whether the task was taken over while tarik was running.
        val putaran = t.putaran
        val f = bagian(app, t.id)
        f.parentFile?.mkdirs()

        val (selesai, galat) = tarik(
            t = t,
            f = f,
            awal = awal,
            mati = { t.dibatalkan || t.putaran != putaran },
            jedaMs = jeda,
            kabar = { Pengunduh.berkasBerubah(it) },
            catat = { msg, e -> Log.w(TAG, msg, e) },
        )

        if (t.dibatalkan) {
            f.delete()
            return
        }
        // Putaran berganti: tugas sudah diambil alih, jangan ubah statusnya atau hapus berkasnya.
        if (t.putaran != putaran) return
        if (selesai) {
            // Selesai: pindahkan ke Download.
            try {
                val (uri, nama) = Pengunduh.keDownload(f, t.judul, false, t.mime)
                Pengunduh.berkasAkhir(t) {
                    t.uri = uri.toString()
                    t.nama = nama
                    // The length is read before the partial file is deleted below.
                    t.ukuran = f.length()
                    t.status = "selesai"
                    t.persen = 100f
                }
                f.delete()
            } catch (e: Exception) {
                Pengunduh.berkasAkhir(t) { t.status = "gagal"; t.galat = "Gagal menyimpan ke Download: ${e.message}" }
            }
        } else {
            Pengunduh.berkasAkhir(t) { t.status = "gagal"; t.galat = galat ?: "Unduhan berhenti" }
        }
    }

    /**
     * Tarik berkas sampai lengkap, dihentikan, atau gagal; menyambung lagi bila terputus.
     * [awal] adalah aliran yang sudah terbuka, bila ada. Hasilnya: (selesai, pesan galat).
     */
    fun tarik(
        t: Pengunduh.Tugas,
        f: File,
        awal: InputStream?,
        mati: () -> Boolean,
        jedaMs: LongArray,
        kabar: (Pengunduh.Tugas) -> Unit,
        catat: (String, Throwable) -> Unit,
    ): Pair<Boolean, String?> {
        if (awal != null) f.delete() // aliran baru dimulai dari awal, sisa berkas lama dibuang

        // Resumes from the length of a partial file left by an earlier run.
        t.diterima = if (f.exists()) f.length() else 0L

        var masuk: InputStream? = awal
        var berapa = 0
        var result: Pair<Boolean, String?>? = null
        while (!mati()) {
            val sekarang = t.diterima
            try {
                if (masuk == null) masuk = buka(t, f)
                if (masuk == null) { result = true to null; break } // sudah lengkap
                salin(masuk, f, t, mati, kabar)
                // salin closes the stream through use, so clearing it here keeps the catch block
                // and the final close from closing it again.
                masuk = null // [salin] sudah menutupnya — jangan ditutup dua kali
                if (mati()) { result = false to null; break }
                // Habis dibaca tanpa galat belum tentu sampai ujung.
                if (t.jumlah > 0 && t.diterima < t.jumlah) {
                    throw IOException("sambungan ditutup server")
                }
                result = true to null; break
            } catch (e: Tolak) {
                // Bukan jaringan: menyambung lagi cuma membakar waktu.
                result = false to e.message; break
            } catch (e: IOException) {
                runCatching { masuk?.close() }
                masuk = null
                if (mati()) { result = false to null; break }
                // Hitungan percobaan mulai dari nol lagi kalau sambungan terakhir sempat membawa data.
                if (t.diterima > sekarang) berapa = 0
                // With eight delays, the ninth failure in a row without new data gives up. The
                // waits add up to 2+5+10+20+30+60+60+60 = 247 seconds.
                if (berapa >= jedaMs.size) {
                    result = false to "Terputus (${e.message ?: "jaringan"}). Ketuk untuk menyambung."; break
                }
                val tunggu = jedaMs[berapa]
                berapa++
                catat("unduh berkas putus di ${t.diterima}, sambung lagi ${tunggu / 1000} dtk", e)
                // Rounded up, so 2500 ms shows as 3 seconds.
                t.catatan = "terputus, menyambung lagi dalam ${(tunggu + 999) / 1000} dtk…"
                t.kecepatan = 0L
                kabar(t)
                var jalan = 0L
                // Sleeps in steps of at most 250 ms so a stop or takeover is noticed within about
                // a quarter second. A 2000 ms wait takes 8 steps.
                while (jalan < tunggu && !mati()) { Thread.sleep(minOf(250L, tunggu)); jalan += 250 }
                t.catatan = null
            } finally {
                // The entry is cleared after every attempt. A hentikan that comes between attempts
                // finds nothing to close and relies on mati instead.
                terbuka.remove(t.id)
            }
        }

        runCatching { masuk?.close() }
        // If the loop ends because mati becomes true without a break, the result is (false, null).
        return result ?: (false to null)
    }

    /** Buka koneksi untuk melanjutkan dari [Pengunduh.Tugas.diterima]. `null` = sudah lengkap. */
    private fun buka(t: Pengunduh.Tugas, f: File): InputStream? {
        val koneksi = URL(t.url).openConnection() as HttpURLConnection
        // Registered before responseCode, so hentikan can disconnect while the connect or the
        // header wait is blocking.
        terbuka[t.id] = Closeable { koneksi.disconnect() }
        koneksi.instanceFollowRedirects = true
        koneksi.connectTimeout = 20_000
        koneksi.readTimeout = 60_000
        koneksi.setRequestProperty("User-Agent", UA)
        // Tanpa kompresi, supaya Range menghitung byte berkas yang sebenarnya.
        koneksi.setRequestProperty("Accept-Encoding", "identity")
        if (t.diterima > 0) {
            koneksi.setRequestProperty("Range", "bytes=${t.diterima}-")
            // If the file has changed, the server answers 200 with the whole body. rencana then
            // restarts it or refuses it, depending on the size already received.
            t.penanda?.let { koneksi.setRequestProperty("If-Range", it) }
        }
        val kode = koneksi.responseCode
        // Diperiksa lagi setelah pengalihan dituruti, sebelum ada byte yang ditulis.
        if (DilarangUnduh.cocok(koneksi.url.toString())) {
            koneksi.disconnect()
            throw Tolak(DilarangUnduh.PESAN)
        }
        val rencana = rencana(
            kode = kode,
            contentRange = koneksi.getHeaderField("Content-Range"),
            diterima = t.diterima,
            jumlah = t.jumlah,
        )
        return when (rencana) {
            is Rencana.Lanjut -> { if (rencana.jumlah > 0) t.jumlah = rencana.jumlah; koneksi.inputStream }
            is Rencana.Lengkap -> { koneksi.disconnect(); null }
            is Rencana.Ulang -> {
                f.delete(); t.diterima = 0L
                // This is -1 when the length is unknown. jumlah ≤ 0 then turns off the early-close
                // check in tarik and keeps the progress at 0.
                t.jumlah = koneksi.contentLengthLong
                t.penanda = penanda(koneksi.getHeaderField("ETag"), koneksi.getHeaderField("Last-Modified"))
                koneksi.inputStream
            }
            is Rencana.Tolak -> { koneksi.disconnect(); throw Tolak(rencana.pesan) }
            is Rencana.CobaLagi -> { koneksi.disconnect(); throw IOException(rencana.sebab) }
        }
    }

    /** Salin bytes masuk ke berkas sambil melaporkan kemajuan. */
    private fun salin(
        masuk: InputStream,
        f: File,
        t: Pengunduh.Tugas,
        mati: () -> Boolean,
        kabar: (Pengunduh.Tugas) -> Unit,
    ) {
        // Replaces the connection entry with the stream, so hentikan closes the stream and
        // unblocks a read that is waiting.
        terbuka[t.id] = masuk
        val penyangga = ByteArray(64 * 1024)
        var mulai = System.currentTimeMillis()
        var penghitung = 0L
        var terakhirKabar = 0L
        FileOutputStream(f, true).use { keluar -> masuk.use { input ->
            while (!mati()) {
                val n = input.read(penyangga)
                if (n < 0) break
                keluar.write(penyangga, 0, n)
                t.diterima += n
                penghitung += n

                val kini = System.currentTimeMillis()
                val lewat = kini - mulai
                if (lewat >= 2_000) { // hitung ulang setiap 2 dtk, bukan per-potong
                    // The result is bytes per second. For example, 3,000,000 bytes in 2500 ms
                    // gives 1,200,000 B/s.
                    t.kecepatan = penghitung * 1000 / lewat
                    penghitung = 0L
                    mulai = kini
                }
                if (kini - terakhirKabar >= 400) { // kabar paling sering tiap 400 ms
                    // Capped at 99.9 so 100 only appears once jalankan records the task as
                    // finished.
                    t.persen = if (t.jumlah > 0) (t.diterima * 100f / t.jumlah).coerceAtMost(99.9f) else 0f
                    // The result is in seconds, because kecepatan is in bytes per second.
                    t.eta = if (t.jumlah > 0 && t.kecepatan > 0) (t.jumlah - t.diterima) / t.kecepatan else 0L
                    kabar(t)
                    terakhirKabar = kini
                }
            }
        } }
    }

    /** Penolakan yang bukan masalah jaringan; pesannya ditampilkan ke pengguna. */
    private class Tolak(pesan: String) : Exception(pesan)
}
