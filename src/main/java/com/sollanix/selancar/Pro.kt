/*
 * Keeps a device-bound licence token and exchanges JSON with a remote service about it. init must
 * run first, since it sets the context, the base address and idPerangkat that every other call
 * reads. Replies pass through minta, which throws unless the body is JSON with ok true. Any token
 * in a reply goes to simpan, which checks it with Lisensi against this device and the current time
 * in seconds. Every token read and write holds the kunci lock.
 */
package com.sollanix.selancar

import android.content.Context
import android.content.pm.ApplicationInfo
import android.provider.Settings
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Lisensi Selancar Pro untuk Android. HP menyimpan token lisensi yang
 * diperiksa di sisi klien dan disegarkan lewat server.
 */
object Pro {
    private lateinit var app: Context
    const val DASAR = "https://tools.example/api/selancar"
    private var dasar = DASAR
    private const val TAG = "SelancarPro"

    lateinit var idPerangkat: String
        private set

    private val kunci = Any() // pelindung token

    fun init(ctx: Context) {
        // Repeat calls return early, so the first call fixes the id and the base address.
        if (::app.isInitialized) return
        app = ctx.applicationContext

        var sumberId = Settings.Secure.getString(
            app.contentResolver, Settings.Secure.ANDROID_ID
        )
        // Without ANDROID_ID, a random UUID is made once and kept under cadangan-id, so the
        // derived id stays the same across launches.
        if (sumberId == null) {
            val p = prefs()
            sumberId = p.getString("cadangan-id", null)
                ?: UUID.randomUUID().toString().also { p.edit().putString("cadangan-id", it).apply() }
        }

        // Cermin uji (hanya build debug): arahkan ke server lain bila berkas ini ada.
        val dapat = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        // The file is read only in debuggable builds, and its trimmed text is used only if it
        // starts with http.
        if (dapat != 0) {
            val berkas = File(app.filesDir, "dasar-uji.txt")
            if (berkas.exists()) {
                val alt = berkas.readText().trim()
                if (alt.startsWith("http")) dasar = alt
            }
        }

        // id disamarkan: sha256, 16 byte pertama dalam hex.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("selancar|$sumberId".toByteArray())
        // Each byte formats as two hex digits (for example, -1 gives ff), so take(32) keeps
        // exactly the first 16 bytes of the 32-byte digest.
        idPerangkat = digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    private fun prefs() = app.getSharedPreferences("selancar-pro", Context.MODE_PRIVATE)
    private fun kini() = System.currentTimeMillis() / 1000L
    private fun tersimpan(): String? = prefs().getString("token", null)

    /** Status lisensi saat ini (offline, selalu bisa dibaca). */
    fun sekarang(): StatusLisensi? = synchronized(kunci) {
        Lisensi.baca(tersimpan(), idPerangkat, kini())
    }

    fun aktif(): Boolean = sekarang() != null

    /**
     * Klien tidak percaya server mutlak. Token dari server diverifikasi:
     * harus sah untuk HP ini, baru disimpan bila lebih kuat dari token
     * yang dipegang.
     */
    fun simpan(token: String): StatusLisensi? = synchronized(kunci) {
        // A token that does not read for this device throws before anything is stored. status
        // swallows that with runCatching, but simpanDari passes it to the callers of sudahBayar,
        // klaimPromo, uji and aktifkan.
        val baru = Lisensi.baca(token, idPerangkat, kini())
            ?: throw IllegalStateException("Lisensi dari server tidak sah untuk HP ini.")
        val lama = Lisensi.baca(tersimpan(), idPerangkat, kini())
        // When the new token is not stronger, the held status is returned and the stored token is
        // kept.
        if (Lisensi.lebihKuat(baru, lama)) {
            prefs().edit().putString("token", token).apply()
            Log.i(TAG, "lisensi ${baru.sumber} sampai ${baru.sampai}")
            baru
        } else lama
    }

    /** Hanya lisensi sementara, atau token yang tak lagi sah, yang dicabut. */
    private fun cabut() = synchronized(kunci) {
        val lama = Lisensi.baca(tersimpan(), idPerangkat, kini())
        // Any other licence that still reads as valid survives a cabut reply; only a sementara
        // one, or a stored string that no longer reads, is removed.
        if (lama?.sumber == "sementara" || (lama == null && tersimpan() != null)) {
            prefs().edit().remove("token").apply()
        }
    }

    // Jaringan: HttpURLConnection.

    /**
     * Tanya server status lisensi; token baru disimpan bila ada, dan lisensi
     * dicabut bila server berkata cabut.
     */
    fun status(versi: String): JSONObject {
        val q = "id=$idPerangkat&p=android&v=" + URLEncoder.encode(versi, "UTF-8")
        val j = minta("GET", "/status?$q", null)
        val tok = j.optString("token").takeIf { it.isNotEmpty() && it != "null" }
        tok?.let { runCatching { simpan(it) } }
        if (j.optBoolean("cabut")) cabut()
        // This is reached only after minta succeeds, so a failed request leaves terakhir unchanged
        // and the next segarkanDiLatar call retries.
        prefs().edit().putLong("terakhir", System.currentTimeMillis()).apply()
        return j
    }

    /** Segarkan di latar, paling sering sehari sekali. */
    fun segarkanDiLatar(versi: String) {
        // For example, a last success 23 hours ago gives 82,800,000 ms, which is under 86,400,000,
        // so nothing is sent.
        if (System.currentTimeMillis() - prefs().getLong("terakhir", 0L) < 24 * 3600_000L) return
        thread {
            runCatching { status(versi) }
                .onFailure { Log.w(TAG, "segarkan", it) }
        }
    }

    fun pesan(): JSONObject = minta("POST", "/pesan", JSONObject()).getJSONObject("pesanan")

    fun sudahBayar(kode: String): JSONObject =
        minta("POST", "/sudah-bayar", JSONObject().put("kode", kode)).also(::simpanDari)

    fun klaimPromo(): JSONObject = minta("POST", "/klaim-promo", JSONObject()).also(::simpanDari)

    fun uji(): JSONObject = minta("POST", "/uji", JSONObject()).also(::simpanDari)

    fun aktifkan(kode: String): JSONObject =
        minta("POST", "/aktifkan", JSONObject().put("kode", kode)).also(::simpanDari)

    private fun simpanDari(j: JSONObject) {
        j.optString("token").takeIf { it.isNotEmpty() && it != "null" }?.let(::simpan)
    }

    private fun minta(metode: String, jalur: String, isi: JSONObject?): JSONObject {
        val c = (URL(dasar + jalur).openConnection() as HttpURLConnection).apply {
            requestMethod = metode
            connectTimeout = 15_000
            readTimeout = 20_000
            useCaches = false
            setRequestProperty("User-Agent",
                "Mozilla/5.0 (Android 14; Mobile; rv:146.0) Gecko/146.0 Firefox/146.0")
        }
        // Only bodies get id and p added; GET requests, whose isi is null, carry them in the query
        // string instead.
        isi?.let {
            it.put("id", idPerangkat).put("p", "android")
            c.doOutput = true
            c.setRequestProperty("content-type", "application/json")
            c.outputStream.use { os -> os.write(it.toString().toByteArray()) }
        }
        val kode = c.responseCode
        // For codes of 400 and above the error stream is read, so a JSON error from the server
        // still arrives. A missing stream gives empty text, which then fails parsing.
        val teks = (if (kode < 400) c.inputStream else c.errorStream)
            ?.use { it.readBytes().decodeToString() }.orEmpty()
        val j = runCatching { JSONObject(teks) }.getOrNull()
            ?: throw IllegalStateException("Server tidak menjawab ($kode). Coba lagi.")
        // A body without ok true counts as a failure even under HTTP 200; if galat is blank, the
        // message falls back to one that shows the code.
        if (!j.optBoolean("ok")) {
            // Pesan galat dari server dipakai apa adanya.
            val galat = j.optString("galat").ifBlank { "Gagal ($kode). Coba lagi." }
            throw IllegalStateException(galat)
        }
        return j
    }
}
