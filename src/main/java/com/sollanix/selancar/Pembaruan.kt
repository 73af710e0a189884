/*
 * Checks for app updates and installs them. periksa fetches the remote version descriptor,
 * validates it with baca, and caches the raw text under "versi" in a private preferences store.
 * perluBanner decides from that cache alone whether to offer an update, honouring a timed
 * dismissal. mulaiUnduh starts or resumes the APK download through Pengunduh, and cocok should
 * confirm the file's hash before pasang hands it to the system installer. The preference keys
 * "terakhir", "versi", "abaikanKode" and "abaikanSejak", plus the sudahSesiIni flag, carry state
 * between these calls.
 */
package com.sollanix.selancar

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

// Pemeriksa pembaruan: membaca versi.json, mengunduh, memeriksa, dan memasang APK baru.
object Pembaruan {
    const val ALAMAT = "https://tools.pembuat.example/unduh/selancar-versi.json"
    const val MIME_APK = "application/vnd.android.package-archive"
    private const val TAG = "Selancar"
    private const val SEHARI = 24L * 60 * 60 * 1000
    /**
     * Three days: 3 × 86,400,000 = 259,200,000 ms.
     */
    private const val JEDA_ABAIKAN = 3 * SEHARI

    /**
     * ukuran is -1 when the JSON omits it, and sha256 is always stored lowercase.
     */
    data class Versi(
        val kode: Long,
        val nama: String,
        val url: String,
        val ukuran: Long,
        val sha256: String,
        val catatan: String
    )

    // Baca versi.json. Null bila JSON rusak, bukan kode positif, tautan bukan https, atau SHA256 tidak sah.
    fun baca(json: String): Versi? {
        return runCatching {
            val o = JSONObject(json)
            val v = Versi(
                kode = o.getLong("kode"),
                nama = o.getString("nama"),
                url = o.getString("url"),
                ukuran = o.optLong("ukuran", -1L),
                sha256 = o.getString("sha256").lowercase(Locale.ROOT),
                catatan = o.optString("catatan")
            )
            // A missing required key throws inside runCatching and also yields null; uppercase hex
            // passes because it was lowercased first.
            if (v.kode > 0 && v.url.startsWith("https://") && Regex("[0-9a-f]{64}").matches(v.sha256)) v else null
        }.getOrNull()
    }

    /**
     * Example: installed code 10, remote 12, dismissed code 12 two days ago gives false; after
     * three days it gives true, and a remote 13 shows at once.
     */
    fun tampilkan(v: Versi?, kodeKini: Long, abaikanKode: Long, abaikanSejak: Long, kini: Long): Boolean {
        if (v == null || v.kode <= kodeKini) return false
        return !(v.kode == abaikanKode && kini - abaikanSejak < JEDA_ABAIKAN)
    }

    fun kodeKini(c: Context): Long =
        PackageInfoCompat.getLongVersionCode(c.packageManager.getPackageInfo(c.packageName, 0))

    private fun sp(c: Context) = c.getSharedPreferences("pembaruan", Context.MODE_PRIVATE)

    // Versi dari salinan versi.json yang tersimpan pada pemeriksaan terakhir.
    fun tersimpan(c: Context): Versi? = sp(c).getString("versi", null)?.let { baca(it) }

    /**
     * Reads only the cached descriptor and never touches the network.
     */
    fun perluBanner(c: Context): Versi? {
        val v = tersimpan(c)
        val s = sp(c)
        return if (tampilkan(v, kodeKini(c), s.getLong("abaikanKode", 0L),
                s.getLong("abaikanSejak", 0L), System.currentTimeMillis())) v else null
    }

    /**
     * Only a forced periksa clears abaikanKode; abaikanSejak is kept but no longer matters once
     * the code differs.
     */
    fun abaikan(c: Context, v: Versi) {
        sp(c).edit().putLong("abaikanKode", v.kode)
            .putLong("abaikanSejak", System.currentTimeMillis()).apply()
    }

    const val JEDA_BERKALA = 60 * 60 * 1000L

    // Benar setelah pemeriksaan jaringan berhasil dalam sesi ini.
    @Volatile var sudahSesiIni = false

    /**
     * A clock set backwards (kini < terakhir) also forces a check. Example: terakhir 1,000,000,
     * kini 1,030,000 is 30 s, so false unless it is the session start.
     */
    fun waktunyaPeriksa(terakhir: Long, kini: Long, awalSesi: Boolean = false): Boolean =
        awalSesi || kini - terakhir >= JEDA_PERIKSA || kini < terakhir

    const val JEDA_PERIKSA = 60 * 1000L

    fun periksa(c: Context, paksa: Boolean): Versi? {
        val s = sp(c)
        val kini = System.currentTimeMillis()
        // When a check isn't due, this returns the cached version without contacting the server.
        if (!paksa && !waktunyaPeriksa(s.getLong("terakhir", 0L), kini, !sudahSesiIni)) return tersimpan(c)
        val teks = try {
            // The timestamp query and disabled caching make each request reach the server fresh.
            val sambungan = (URL("$ALAMAT?t=$kini").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 15_000; useCaches = false
                setRequestProperty("User-Agent", "Mozilla/5.0 (Android 14; Mobile; rv:146.0) Gecko/146.0 Firefox/146.0")
            }
            sambungan.inputStream.use { it.readBytes().decodeToString() }
        } catch (e: Exception) { Log.w(TAG, "periksa pembaruan", e); return null }
        return try {
            val v = baca(teks)
            // "terakhir" advances even for invalid text, but "versi" is replaced only by valid
            // text, so the older cached version survives.
            val ubah = s.edit().putLong("terakhir", kini)
            if (v != null) ubah.putString("versi", teks)
            if (paksa) ubah.remove("abaikanKode")
            ubah.apply(); sudahSesiIni = true; v
        } catch (e: Exception) { Log.w(TAG, "periksa pembaruan", e); null }
    }

    // Nomor versi dari nama berkas seperti "Selancar-1.2.3.apk" atau "Selancar-1.2.3-abc123.apk".
    private val NAMA_APK = Regex("(?i)^selancar-(\\d+(?:\\.\\d+)*)(?:-[0-9a-f]+)?\\.apk$")
    /**
     * Example: "Selancar-1.2.3-abc123.apk" gives [1, 2, 3]; a suffix such as "-beta" fails the
     * pattern and gives null.
     */
    fun versiDariNama(nama: String?): List<Int>? = nama?.trim()?.let { s ->
        NAMA_APK.find(s)?.groupValues?.get(1)?.split('.')?.map { it.toInt() }
    }

    // Benar bila versi a sama dengan atau lebih lama dari b; bagian yang kurang dianggap 0.
    fun tidakLebihBaru(a: List<Int>, b: List<Int>): Boolean {
        // Example: [1,2] versus [1,2,0] is equal and returns true; [1,3] versus [1,2,9] returns
        // false at index 1.
        val n = maxOf(a.size, b.size)
        for (i in 0 until n) {
            val (x, y) = a.getOrElse(i) { 0 } to b.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return true
    }

    // Hapus unduhan APK Selancar yang tidak lebih baru dari versi terpasang, beserta entrinya.
    fun bersihkanLama(c: Context) {
        // Wrapping versionName in a file name reuses the same parser; a versionName the pattern
        // rejects stops the whole cleanup.
        val terpasang = versiDariNama("Selancar-${c.packageManager.getPackageInfo(c.packageName, 0).versionName}.apk")
            ?: return
        for (t in Pengunduh.semua()) {
            // Only finished or stopped file tasks are candidates.
            if (!t.berkas || t.hidup) continue
            val v = versiDariNama(t.nama) ?: versiDariNama(t.judul) ?: continue
            if (!tidakLebihBaru(v, terpasang)) continue
            val uri = t.uri
            // A failed delete is logged, but the task entry is still removed.
            if (uri != null) runCatching { c.contentResolver.delete(Uri.parse(uri), null, null) }
                .onFailure { Log.w(TAG, "hapus $uri", it) }
            Pengunduh.hapus(t)
        }
    }

    fun namaBerkas(v: Versi): String = "Selancar-${v.nama}.apk"

    /**
     * Matches by URL alone, skipping cancelled tasks, so a renamed version at the same URL reuses
     * the task.
     */
    fun tugas(v: Versi): Pengunduh.Tugas? =
        Pengunduh.semua().firstOrNull { it.berkas && it.url == v.url && it.status != "batal" }

    // Tugas yang ada diulangi bila berhenti sebelum selesai; bila tidak ada, unduhan baru dibuat.
    fun mulaiUnduh(v: Versi) {
        val t = tugas(v)
        // A running or completed task is left alone.
        if (t != null) { if (!t.hidup && t.status != "selesai") Pengunduh.ulangi(t); return }
        Pengunduh.tambahBerkas(v.url, namaBerkas(v), MIME_APK, v.ukuran, null, null)
    }

    // Benar bila SHA-256 berkas di uri sama dengan sha256; salah bila berbeda atau gagal dibaca.
    fun cocok(c: Context, uri: String, sha256: String): Boolean = try {
        val d = MessageDigest.getInstance("SHA-256")
        c.contentResolver.openInputStream(Uri.parse(uri))!!.use { f ->
            val b = ByteArray(1 shl 18)
            while (true) { val k = f.read(b); if (k < 0) break; d.update(b, 0, k) }
        }
        // Lowercase hex matches the lowercased sha256 from baca. Catching Throwable also covers a
        // null stream hitting !!.
        d.digest().joinToString("") { "%02x".format(it) } == sha256
    } catch (e: Throwable) { Log.w(TAG, "sha pembaruan", e); false }

    fun pasang(c: Context, uri: String): Boolean {
        // Without the permission this opens the settings screen for this package and returns
        // false, so the caller must try again afterwards.
        if (!c.packageManager.canRequestPackageInstalls()) {
            c.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${c.packageName}")))
            return false
        }
        // The read grant lets the installer open the content uri. NEW_TASK allows a non-activity
        // context.
        c.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), MIME_APK)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return true
    }
}
