/*
 * Tests the update banner and the clean-up of old update files. A local HTTPS server with a
 * throwaway certificate serves the APK named in a version record stored in the "pembaruan"
 * preferences. The banner flow runs download, SHA-256 check, install intent and the settings
 * fallback. The first response is deliberately truncated, so the retry path is checked as well.
 * The second test covers the ignore-for-three-days rule and the removal of downloaded APKs whose
 * version is not newer than the installed one.
 */
package com.sollanix.selancar

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.sollanix.selancar.BantuPro.lepasObjek
import com.sollanix.selancar.BantuPro.utamaSenyap
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

// TLS JDK sendiri: parameter EC Conscrypt menggagalkan inisialisasi TLS JDK untuk server https uji.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class PembaruanTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * versi.json hanya menerima tautan https, jadi APK disajikan server https di 127.0.0.1 dengan
     * sertifikat sekali pakai dari keytool; klien JVM ini mempercayai sertifikat itu saja.
     */
    private fun tlsUji(): SSLContext {
        // The temporary file is deleted so keytool creates a new keystore at that path instead of
        // opening an empty file.
        val f = File.createTempFile("uji", ".p12").apply { delete(); deleteOnExit() }
        val sandi = "rahasia".toCharArray()
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", f.path,
            "-storetype", "PKCS12", "-storepass", "rahasia", "-alias", "uji", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start().waitFor()
        val ks = KeyStore.getInstance("PKCS12").apply { f.inputStream().use { load(it, sandi) } }
        val km = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, sandi) }.keyManagers
        // The same keystore acts as both key store and trust store, so the client trusts only this
        // server's certificate.
        val tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(ks) }.trustManagers
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(km, tm, null) }
    }

    /**
     * commit writes synchronously, so the record is stored before Utama reads it. The hash is
     * written in uppercase while the test computes lowercase, which checks that the comparison
     * ignores case.
     */
    private fun simpanVersi(url: String, sha: String) =
        app.getSharedPreferences("pembaruan", Context.MODE_PRIVATE).edit().putString("versi", JSONObject()
            .put("kode", 2).put("nama", "1.1").put("url", url).put("sha256", sha.uppercase()).put("catatan", "Perbaikan")
            .toString()).commit()

    @Test
    fun bannerUnduhCocokPasangAbaikan() {
        val apk = ByteArray(300_000) { (it * 7).toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val tls = tlsUji()
        var diminta = 0
        // Port 0 lets the OS choose a free port, which is read back from server.address.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            // The first download arrives broken.
            createContext("/Selancar.apk") { x -> x.use { kirim(it, if (++diminta == 1) apk.copyOf(10) else apk, Pembaruan.MIME_APK) } }
            start()
        }
        // The default factory is swapped so the app's HTTPS connections trust the test
        // certificate, and it is restored in finally.
        val asal = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        try {
            val media = pasangMediaUji()
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            simpanVersi("https://127.0.0.1:${server.address.port}/Selancar.apk", sha)
            val a = utamaSenyap()
            val banner = a.findViewById<View>(R.id.pembaruan)
            val teks = a.findViewById<TextView>(R.id.pembaruanTeks)
            tunggu { banner.visibility == View.VISIBLE }
            assertEquals("Selancar 1.1 tersedia\nPerbaikan", teks.text.toString())

            a.findViewById<View>(R.id.pembaruanTombol).performClick()
            // The 10-byte file fails the SHA-256 check, and the banner asks for a new download.
            tunggu(30) { teks.text.toString() == "Berkas pembaruan rusak, unduh lagi" }
            // "Perbarui" again asks the server anew instead of checking the same broken file.
            a.findViewById<View>(R.id.pembaruanTombol).performClick()
            var niat: Intent? = null
            tunggu(30) { niat = shadowOf(a).nextStartedActivity; niat != null }
            assertEquals(Intent.ACTION_VIEW, niat!!.action)
            assertEquals(Pembaruan.MIME_APK, niat!!.type)
            assertArrayEquals(apk, media.isi(niat!!.data!!))
            assertEquals("Selancar 1.1 siap dipasang", teks.text.toString())
            // The server was hit twice, yet only one download entry for that URL remains.
            assertEquals(listOf(2, 1), listOf(diminta, Pengunduh.semua().count { it.url.endsWith("/Selancar.apk") }))
            assertFalse(Pembaruan.cocok(a, niat!!.data.toString(), "0".repeat(64)))
            // Tanpa izin memasang: tombol "Pasang" membuka halaman setelan.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
            a.findViewById<View>(R.id.pembaruanTombol).performClick()
            val setelan = shadowOf(a).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setelan.action)
            assertEquals("package:${app.packageName}", setelan.dataString)

            a.findViewById<View>(R.id.pembaruanTutup).performClick()
            assertEquals(View.GONE, banner.visibility)
            // Once dismissed, perluBanner returns null, so the banner does not come back for this
            // version.
            assertNull(Pembaruan.perluBanner(a))
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(asal)
            server.stop(0)
        }
    }

    @Test
    fun abaikanTigaHariDanBersihkanLama() {
        val v = Pembaruan.Versi(2, "1.1", "https://x/", -1, "0".repeat(64), "")
        // kini is 10 days in milliseconds, so the ignore times below can be set 2 or 3 days
        // earlier.
        val kini = 10 * 24 * 3600_000L; val hari = 24 * 3600_000L
        // Nothing is shown when the installed code already equals the offered code 2.
        assertFalse(Pembaruan.tampilkan(v, 2, 0, 0, kini))
        assertFalse(Pembaruan.tampilkan(v, 1, 2, kini - 2 * hari, kini))
        // The same ignored version comes back once 3 days have passed; at 2 days it stays hidden.
        assertTrue(Pembaruan.tampilkan(v, 1, 2, kini - 3 * hari, kini))
        // A newer code (3) than the ignored one (2) is shown at once.
        assertTrue(Pembaruan.tampilkan(v.copy(kode = 3), 1, 2, kini, kini))

        // Terpasang 1.0: APK 1.0 dan yang lebih lama dibuang beserta entrinya, yang lebih baru tetap.
        pasangMediaUji()
        lepasObjek()
        Pengunduh.pasang(app)
        val tugas = listOf("Selancar-1.0.apk", "Selancar-0.9-abc123.apk", "Selancar-1.1.apk", "lain.apk").map { n ->
            Pengunduh.tambahBerkas("http://127.0.0.1:9/$n", n, Pembaruan.MIME_APK, 3, null, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        }
        tunggu { tugas.all { it.status == "selesai" } }
        Pembaruan.bersihkanLama(app)
        val ada = Pengunduh.semua()
        // 1.0 is the installed version, so the 1.0 and 0.9 APKs are removed from the list. The
        // newer 1.1 stays, and lain.apk, which has no version in its name, also stays.
        assertEquals(listOf(false, false, true, true), tugas.map { it in ada })
        // Removed entries also lose their stored files, so querying their URIs returns zero rows.
        assertEquals(listOf(0, 0, 1, 1), tugas.map { app.contentResolver.query(Uri.parse(it.uri), null, null, null, null)!!.use { c -> c.count } })
    }
}
