/*
 * Checks file downloads started from pages: naming, the saved MediaStore row and its bytes,
 * refusal of a blocked host, and resuming with Range after a cut connection. Each test installs a
 * fresh MediaUji, resets Pengunduh with pengunduhBaru and calls senyapkan. It then feeds
 * Unduhan.simpan either through Utama loading a local URL or directly with a WebResponse. Progress
 * is read from the task objects in Pengunduh.semua(), waiting with tunggu while the main looper
 * advances. The last test calls the rules in Unduhan and UnduhBerkas directly.
 */
package com.sollanix.selancar

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.WebResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Unduhan berkas dari halaman (tugas 8): nama, Download/Selancar, host terlarang, sambung dengan Range. */
@RunWith(RobolectricTestRunner::class)
class UnduhBerkasTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var media: MediaUji
    private val server = mutableListOf<HttpServer>()
    /**
     * Holds the first server's handler in mid-response. tutup counts it down so that a failed test
     * does not leave the handler blocked for its 20 s.
     */
    private val lepas = CountDownLatch(1)

    /**
     * The media store and a cleared Pengunduh must exist before any download starts.
     */
    @Before fun siapkan() { media = pasangMediaUji(); pengunduhBaru(); senyapkan() }
    @After fun tutup() { lepas.countDown(); server.forEach { it.stop(0) } }

    @Test fun halamanMengunduhBerkasKeDownload() {
        // The byte values repeat every 251 bytes, so a misplaced chunk changes the compared array.
        val isi = ByteArray(150_000) { (it % 251).toByte() }
        // filename* with UTF-8 percent-encoding takes precedence over filename, and %20 becomes a
        // space in the expected name.
        val s = serverUji("/laporan" to { x -> kirim(x, isi, "application/pdf", kepala = mapOf("Content-Disposition" to
            "attachment; filename=\"x.pdf\"; filename*=UTF-8''laporan%202026.pdf")) }).also { server += it }
        // Utama memuat alamatnya; stand-in GeckoView menyerahkan lampiran ke Unduhan.simpan.
        Robolectric.buildActivity(Utama::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("${s.dasar}/laporan"))).setup()
        // firstOrNull allows for the moment before the task is queued; single() then asserts there
        // is exactly one task.
        tunggu { Pengunduh.semua().firstOrNull()?.status == "selesai" }
        val t = Pengunduh.semua().single()
        assertEquals("laporan 2026.pdf", t.nama)
        assertEquals("application/pdf", t.mime)
        assertArrayEquals(isi, media.isi(Uri.parse(t.uri)))
        // The row must sit in the expected Download subfolder and must no longer be pending.
        app.contentResolver.query(Uri.parse(t.uri), arrayOf(MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.IS_PENDING), null, null, null)!!.use {
            assertTrue(it.moveToFirst()); assertEquals("Download/Selancar", it.getString(0)); assertEquals(0, it.getInt(1))
        }
        // The part file from UnduhBerkas.bagian is removed after completion, possibly a little
        // later, hence tunggu.
        tunggu { !UnduhBerkas.bagian(app, t.id).exists() }   // bagiannya dibuang sesudah "selesai"
    }

    @Test fun hostTerlarangDitolakDanUlangiMenyambungDenganRange() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        var ditutup = false
        val badan = object : ByteArrayInputStream(ByteArray(8)) { override fun close() { ditutup = true } }
        // For a blocked host, the body is closed unread, no task is queued and DilarangUnduh.PESAN
        // is shown as a toast.
        Unduhan.simpan(a, WebResponse("https://film.layarrumah.stream/a.mp4", emptyMap(), badan))
        assertTrue(ditutup); assertTrue(Pengunduh.semua().isEmpty())
        assertEquals(DilarangUnduh.PESAN, ShadowToast.getTextOfLatestToast())

        val isi = ByteArray(300_000) { (it * 7).toByte() }
        val separuh = 100_000
        // Server pertama mengirim sepertiga lalu berhenti.
        val s1 = serverUji("/b" to { x ->
            x.responseHeaders.add("ETag", "\"e1\"")
            x.sendResponseHeaders(200, isi.size.toLong())
            x.responseBody.write(isi, 0, separuh); x.responseBody.flush()
            lepas.await(20, TimeUnit.SECONDS)
        })
        // The test opens the connection itself and hands its stream to simpan, along with the
        // headers a page would supply.
        val k = URL("${s1.dasar}/b").openConnection() as HttpURLConnection
        Unduhan.simpan(a, WebResponse("${s1.dasar}/b", mapOf("Content-Type" to "application/zip",
            "Content-Length" to "${isi.size}", "ETag" to "\"e1\""), k.inputStream))
        val t = Pengunduh.semua().single()
        tunggu { t.diterima == separuh.toLong() }
        // Releasing the handler and stopping the server cuts the stream short of its
        // Content-Length.
        lepas.countDown(); s1.stop(0)
        tunggu { t.catatan != null }   // putusnya terlihat; pekerja lama menunggu giliran menyambung
        Pengunduh.ulangi(t)
        var range: String? = null
        var ifRange: String? = null
        // Server yang sama hidup lagi di port yang sama.
        server += HttpServer.create(InetSocketAddress("127.0.0.1", s1.address.port), 0).apply {
            createContext("/b") { x ->
                range = x.requestHeaders.getFirst("Range"); ifRange = x.requestHeaders.getFirst("If-Range")
                x.responseHeaders.add("Content-Range", "bytes $separuh-${isi.size - 1}/${isi.size}")
                x.sendResponseHeaders(206, (isi.size - separuh).toLong())
                x.responseBody.write(isi, separuh, isi.size - separuh); x.close()
            }
            start()
        }
        tunggu { t.status == "selesai" }
        // The resume must ask for byte 100_000 onward with the strong ETag as If-Range, and the
        // stored file must equal the full array.
        assertEquals("bytes=$separuh-", range)
        assertEquals("\"e1\"", ifRange)
        assertArrayEquals(isi, media.isi(Uri.parse(t.uri)))
    }

    @Test fun aturanNamaDanSambungan() {
        with(Unduhan) {
            // filename* is percent-decoded but + stays a plus. Directories and leading dots are
            // stripped from ../x/.env, and quote, colon and question mark become underscores. A
            // bare inline gives null.
            assertEquals("a+b 1.pdf", namaDariDisposisi("attachment; filename=\"x\"; filename*=UTF-8''a+b%201.pdf"))
            assertEquals("env", namaDariDisposisi("attachment; filename=\"../x/.env\""))
            assertEquals("a_b_c_.txt", namaDariDisposisi("attachment; filename=\"a\\\"b:c?.txt\""))
            assertNull(namaDariDisposisi("inline"))
        }
        with(UnduhBerkas) {
            // rencana(status, Content-Range, bytes held, known total or -1): a 206 starting at 500
            // continues up to the total of 1000, one starting at 0 restarts, and one starting at
            // 400 is refused.
            assertEquals(UnduhBerkas.Rencana.Lanjut(1000), rencana(206, "bytes 500-999/1000", 500, -1))
            assertEquals(UnduhBerkas.Rencana.Ulang, rencana(206, "bytes 0-999/1000", 500, 1000))
            assertTrue(rencana(206, "bytes 400-999/1000", 500, 1000) is UnduhBerkas.Rencana.Tolak)
            // 200 atas Range: yang kecil diulang, yang besar ditanyakan dulu.
            assertEquals(UnduhBerkas.Rencana.Ulang, rencana(200, null, ULANG_MURAH, -1))
            assertTrue(rencana(200, null, ULANG_MURAH + 1, -1) is UnduhBerkas.Rencana.Tolak)
            assertEquals(UnduhBerkas.Rencana.Lengkap, rencana(416, "bytes */1000", 1000, -1))
            assertTrue(rencana(503, null, 10, 100) is UnduhBerkas.Rencana.CobaLagi)
            assertTrue(rencana(404, null, 10, 100) is UnduhBerkas.Rencana.Tolak)
            // penanda returns a strong ETag unchanged; a weak W/ ETag gives way to the trimmed
            // second value.
            assertEquals("Tue", penanda("W/\"x\"", " Tue "))
            assertEquals("\"x\"", penanda("\"x\"", "Tue"))
        }
    }
}

/** Pengunduh adalah object yang hidup sepanjang run: tiap tes mulai seperti proses baru. */
internal fun pengunduhBaru() {
    // Nulls the static app field and empties the daftar and pendengar lists by reflection, so
    // tasks and listeners from earlier tests are gone.
    val k = Pengunduh::class.java
    k.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
    for (f in listOf("daftar", "pendengar"))
        (k.getDeclaredField(f).apply { isAccessible = true }.get(null) as MutableList<*>).clear()
}
