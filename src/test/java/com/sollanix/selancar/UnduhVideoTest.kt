/*
 * Tests downloading video from a page that offers a DASH manifest, the quality and cookie rules,
 * and the Downloads screen's restore, play, retry, restart and cancel flows against a local HTTP
 * server. Setup serves the page and manifest at once. The media handlers record each request and
 * then block on the shared latch lepas, so a test can look at a download mid-transfer and release
 * it with countDown. Each recorded entry keeps the path and Range header, so tests can check which
 * files were fetched and whether a resume was tried. Helpers at the bottom walk the view tree to
 * find texts, list rows and dialog buttons.
 */
package com.sollanix.selancar

import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Unduhan video (tugas 9) dari halaman ber-DASH lewat yt-dlp, dan layar Unduhan (tugas 10). */
@RunWith(RobolectricTestRunner::class)
class UnduhVideoTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var media: MediaUji
    private lateinit var s: HttpServer
    /**
     * One latch shared by every blocking handler. Once counted down it stays open, so later
     * requests pass at once. tutup also counts it down so no handler thread is left waiting after
     * a test.
     */
    private val lepas = CountDownLatch(1)
    /**
     * Each entry is "<path> <Range header>"; a missing header shows as "null" through string
     * templating. The list is written from server threads while the test thread reads it.
     */
    private val diminta = CopyOnWriteArrayList<String>()

    @Before fun siapkan() {
        media = pasangMediaUji(); pengunduhBaru(); senyapkan()
        // Berkas media ditahan sampai tes siap (jalur host untuk MediaExtractor terpasang).
        fun ditahan(isi: ByteArray) = { x: com.sun.net.httpserver.HttpExchange ->
            diminta += "${x.requestURI.path} ${x.requestHeaders.getFirst("Range")}"
            lepas.await(20, TimeUnit.SECONDS); kirim(x, isi, "application/octet-stream")
        }
        // The test expects a request for /v360.mp4 to be recorded by the "/v" handler, so that
        // route covers the video files named in the manifest.
        s = serverUji("/tonton" to { x -> kirim(x, HALAMAN.toByteArray()) },
            "/m.mpd" to { x -> kirim(x, MPD.toByteArray(), "application/dash+xml") },
            "/v" to ditahan(GAMBAR), "/a.m4a" to ditahan(m4a()),
            "/c" to { x ->
                diminta += "${x.requestURI.path} ${x.requestHeaders.getFirst("Range")}"
                // Declares a 10240-byte body but writes and flushes only 1000 bytes, then blocks.
                // The client sees 1000 bytes received while the transfer stays open.
                x.sendResponseHeaders(200, 10240); x.responseBody.write(ByteArray(1000)); x.responseBody.flush()
                // After the latch opens the handler returns without sending the remaining 9240
                // bytes.
                lepas.await(20, TimeUnit.SECONDS)
            })
    }
    /**
     * The latch is released before stop(0) so handler threads blocked in await can return.
     */
    @After fun tutup() { lepas.countDown(); s.stop(0) }

    /**
     * Opening Utama with an ACTION_VIEW intent for /tonton and tapping the download pill leads to
     * the quality sheet; picking 360p queues one merged download.
     */
    @Test fun halamanVideoLewatLembarMutuDigabungKeDownload() {
        val utama = Robolectric.buildActivity(Utama::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("${s.dasar}/tonton"))).setup().get()
        utama.findViewById<View>(R.id.tombolUnduh).performClick()
        // The button text follows the selected tile, and 360p is the initial choice, so "Unduh
        // 360p" shows the sheet is ready.
        tunggu(30) { ShadowDialog.getLatestDialog()?.let { semuaTeks(it.window!!.decorView) }?.any { it.text == "Unduh 360p" } == true }
        val akar = ShadowDialog.getLatestDialog().window!!.decorView
        // Quality tiles are the TextViews whose text has a line break; the first line is the
        // label.
        val ubin = semuaTeks(akar).filter { '\n' in it.text }
        assertEquals(listOf("720p", "360p", "Suara M4A"), ubin.map { it.text.toString().substringBefore('\n') })
        // Tanpa Pro 720p redup dan berpita PRO; 360p (pilihan awal) bebas.
        assertEquals(listOf(0.62f, 1f), ubin.take(2).map { it.alpha })
        // The first TextView in the tile's parent is dropped, leaving only the badge text "PRO".
        assertEquals(listOf("PRO"), semuaTeks(ubin[0].parent as View).drop(1).map { it.text.toString() })
        semuaTeks(akar).single { it.text == "Unduh 360p" }.performClick()
        val t = Pengunduh.semua().single()
        assertEquals("360p", t.label)
        // MediaExtractor host tak membaca berkas: jalur kedua bagian diberi trek di sini.
        val dir = File(app.cacheDir, "video")
        // A merged choice stores "<video format>,<audio format>"; destructuring throws if there
        // are fewer than two parts.
        val (v, a) = t.format.split(',')   // nama berkas yt-dlp: <id>.<format_id>.<ext>
        // The tracks are registered before the latch opens, so they exist before the merge reads
        // the part files.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(dir, "${t.id}.$v.mp4").path),
            MediaFormat.createVideoFormat("video/avc", 640, 360), GAMBAR)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(dir, "${t.id}.$a.m4a").path),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), SUARA)
        // Releasing the latch lets the /v and /a.m4a handlers send their bodies.
        lepas.countDown()
        tunggu(60) { !t.hidup }
        assertNull(t.galat)
        // toSet leaves order and repeats unchecked; each part is fetched without a Range header.
        assertEquals(setOf("/v360.mp4 null", "/a.m4a null"), diminta.toSet())
        // Penggerai host menulis contoh video lalu suara; hasilnya di Download/Selancar.
        assertArrayEquals(GAMBAR + SUARA, media.isi(Uri.parse(t.uri)))
        assertTrue(t.nama!!, t.nama!!.startsWith("Kucing Lucu") && t.nama!!.endsWith(".mp4"))
        // Waits until no file in cache/video starts with the task id.
        tunggu { dir.listFiles()!!.none { it.name.startsWith(t.id) } }   // berkas kerja dibuang sesudah "selesai"
    }

    @Test fun aturanMutuDanKuki() {
        // sb has no codecs and w is WebM Opus, so neither appears. vp is VP9 and cannot pair with
        // the m4a audio. p is portrait, so its 1080 width gives "1080p". Its size is (800 + 128)
        // kbps × 10 s / 8 = 1,160,000 bytes. Format 18 uses its filesize of 500. The audio choice
        // takes m at 128 × 1000 / 8 × 10 = 160,000, even though w has the higher abr.
        val p = PilihanMutu.dari(JSONObject("""{"duration":10,"formats":[
            {"format_id":"sb","ext":"mhtml","vcodec":"none","acodec":"none","height":90},
            {"format_id":"18","ext":"mp4","vcodec":"avc1.4d","acodec":"mp4a","height":360,"filesize":500},
            {"format_id":"vp","ext":"mp4","vcodec":"vp09","acodec":"none","height":720,"filesize":9},
            {"format_id":"p","ext":"mp4","vcodec":"avc1.64","acodec":"none","width":1080,"height":1920,"tbr":800},
            {"format_id":"w","ext":"webm","vcodec":"none","acodec":"opus","abr":160},
            {"format_id":"m","ext":"m4a","vcodec":"none","acodec":"mp4a","abr":128,"tbr":128}]}"""))
        // VP9 tak digabung dengan m4a; potret 1080×1920 masuk 1080p; ukuran dari tbr × durasi.
        assertEquals(listOf(Pilihan("1080p", 1_160_000, false, "p,m"), Pilihan("360p", 500, false, "18"),
            Pilihan("Suara M4A", 160_000, true, "m")), p)
        // Index 1 is 360p, the initial choice.
        assertEquals(1, PilihanMutu.awal(p))
        // 1080p needs Pro; 360p and the audio choice are free.
        assertEquals(listOf(true, false, false), p.map { GerbangMutu.butuhPro(it, p) })
        // Tanpa video sampai 480p hanya yang terkecil yang bebas.
        val mahal = listOf(Pilihan("HD", 0, false, "hd"), Pilihan("720p", 700, false, "22"))
        // HD has size 0 yet still needs Pro, while 720p is free.
        assertEquals(listOf(true, false), mahal.map { GerbangMutu.butuhPro(it, mahal) })

        assertEquals("facebook", BerkasKuki.situsUntuk("https://m.facebook.com/watch?v=1"))
        // A host that only ends in "instagram.com" without a dot boundary matches no site.
        assertNull(BerkasKuki.situsUntuk("https://bukaninstagram.com/x"))
        val kuki = BerkasKuki.urai(JSONArray("""[{"name":"sessionid","value":"a","domain":"instagram.com","httpOnly":true},
            {"name":"t","value":"a\tb","domain":".instagram.com"},{"name":"","value":"x","domain":"instagram.com"}]"""))
        // A sessionid cookie counts as signed in for instagram; for facebook, c_user alone does
        // not.
        assertTrue(BerkasKuki.sudahMasuk("instagram", kuki))
        assertFalse(BerkasKuki.sudahMasuk("facebook", BerkasKuki.urai(JSONArray("""[{"name":"c_user","value":"1","domain":"facebook.com"}]"""))))
        // After the two header lines, the one cookie line has the HttpOnly prefix, a dot-prefixed
        // domain, subdomains TRUE, path /, secure TRUE and expiry 100 + 2,592,000 s (30 days) =
        // 2592100.
        assertEquals("#HttpOnly_.instagram.com\tTRUE\t/\tTRUE\t2592100\tsessionid\ta",
            BerkasKuki.netscape(kuki, 100).lines().drop(2).filter { it.isNotEmpty() }.single())
    }

    @Test fun daftarMemulihkanMemutarMencobaLagiMenghapus() {
        // Puts GAMBAR into Downloads; the returned uri is stored in the finished v1 task below.
        val uri = media.tambah(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues(), GAMBAR)
        // A 4096-byte part file for b1, as if half received before the app stopped.
        UnduhBerkas.bagian(app, "b1").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        // Written to unduhan.json before the screen opens: a finished video, a file left "jalan",
        // and a failed video whose /hilang path matches none of the server's routes.
        val (a, lv) = bukaDaftar(
            """{"id":"v1","url":"${s.dasar}/tonton","judul":"Kucing","berkas":false,"label":"360p","status":"selesai","uri":"$uri","ukuran":2097152}""",
            """{"id":"b1","url":"${s.dasar}/c","judul":"data.zip","berkas":true,"status":"jalan","jumlah":10240}""",
            """{"id":"v2","url":"${s.dasar}/hilang","judul":"Anjing","berkas":false,"label":"720p","format":"22","status":"gagal","galat":"lama"}""")
        assertEquals(3, lv.adapter.count)
        // 2097152 bytes = 2 MiB, shown with a decimal comma as "2,0 MB".
        assertTrue(baris(lv, 0).contains("360p · 2,0 MB · ketuk untuk memutar"))
        // Yang berjalan saat app mati kembali terhenti, dengan bagian yang sudah diterima.
        assertTrue(baris(lv, 1).contains("4 KB / 10 KB · TERHENTI — ketuk untuk menyambung"))
        assertTrue(baris(lv, 2).contains("720p · GAGAL — ketuk untuk melihat sebab"))
        // Video selesai diputar di pemutar Selancar.
        klik(lv, 0)
        val putar = shadowOf(a).nextStartedActivity
        assertEquals(PemutarVideo::class.java.name, putar.component!!.className)
        assertEquals(uri, putar.data)
        // Video gagal: Coba lagi → antre → yt-dlp gagal lagi dengan sebabnya sendiri.
        val v2 = Pengunduh.semua()[2]
        // Retrying the failed video starts a new yt-dlp run; /hilang fails again with a fresh
        // reason.
        klik(lv, 2); tekan(DialogInterface.BUTTON_POSITIVE)
        assertTrue(v2.hidup)
        tunggu(30) { !v2.hidup }
        assertTrue(v2.galat!!, v2.galat!!.startsWith("Unduhan video gagal"))
        // Long-pressing row 0 offers removal; v1 leaves the list while b1 and v2 keep their order.
        lv.onItemLongClickListener.onItemLongClick(lv, null, 0, 0)
        assertEquals("Hapus dari daftar", tekan(DialogInterface.BUTTON_POSITIVE))
        assertEquals(listOf("b1", "v2"), Pengunduh.semua().map { it.id })
    }

    @Test fun berkasTerhentiDiulangDariAwalLaluDibatalkan() {
        val bagian = UnduhBerkas.bagian(app, "b1").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val (_, lv) = bukaDaftar("""{"id":"b1","url":"${s.dasar}/c","judul":"data.zip","berkas":true,"status":"jalan","jumlah":10240}""")
        val t = Pengunduh.semua().single()
        klik(lv, 0)
        // The remaining amount is 10240 − 4096 = 6144 bytes, shown as 6 KB.
        assertEquals("Sambung (sisa 6 KB)", (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text)
        // The neutral button restarts from byte 0 instead of resuming.
        assertEquals("Ulang dari awal", tekan(DialogInterface.BUTTON_NEUTRAL))
        // The /c handler sends 1000 bytes and then blocks, so the count stops there.
        tunggu { t.diterima == 1000L }
        assertEquals(listOf("/c null"), diminta)   // dari nol: tanpa Range
        lv.onItemLongClickListener.onItemLongClick(lv, null, 0, 0)
        assertEquals("Batalkan unduhan", tekan(DialogInterface.BUTTON_POSITIVE))
        // Cancelling sets the status at once, while the handler is still blocked.
        assertEquals("batal", t.status)
        assertTrue(baris(lv, 0).contains("dibatalkan"))
        lepas.countDown()
        // Once released, the transfer ends and the part file is deleted.
        tunggu { !bagian.exists() }
        assertEquals("batal", t.status)
        // The part is gone with the cancel: what is offered is a new download, without Range.
        klik(lv, 0)
        // With no part left, the only offer is a fresh download, and it also carries no Range.
        assertEquals("Unduh lagi", tekan(DialogInterface.BUTTON_POSITIVE))
        tunggu { diminta.size == 2 }
        assertEquals("/c null", diminta[1])
    }

    /** Daftar tersimpan dari "proses sebelumnya", lalu layar Unduhan dibuka. */
    private fun bukaDaftar(vararg tugas: String): Pair<DaftarUnduhan, ListView> {
        // The saved list must exist before the activity is built, because the screen reads it when
        // it opens.
        File(app.filesDir, "unduhan.json").writeText(tugas.joinToString(",", "[", "]"))
        val a = Robolectric.buildActivity(DaftarUnduhan::class.java).setup().get()
        // The screen must contain exactly one ListView; single throws otherwise.
        return a to semua(a.window.decorView).filterIsInstance<ListView>().single()
    }

    /**
     * Builds a fresh row view and joins all its texts, so assertions can match any part of the
     * row.
     */
    private fun baris(lv: ListView, i: Int) = semuaTeks(lv.adapter.getView(i, null, lv)).joinToString(" | ") { it.text }
    /**
     * A freshly built row is passed as the clicked view, so the list's click listener gets a real
     * row.
     */
    private fun klik(lv: ListView, i: Int) { lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong()) }

    /** Tekan tombol dialog terakhir; hasilnya teks tombol itu. */
    private fun tekan(jenis: Int): String {
        val b: Button = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(jenis)
        // Idling the main looper lets the click handler and any dialogs it opens finish before the
        // caller asserts.
        b.performClick(); shadowOf(Looper.getMainLooper()).idle()
        return b.text.toString()
    }

    /**
     * Depth-first and pre-order: each view comes before its children.
     */
    private fun semua(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { semua(g.getChildAt(it)) } } ?: emptyList())
    private fun semuaTeks(v: View) = semua(v).filterIsInstance<TextView>()

    private companion object {
        val GAMBAR = ByteArray(3000) { (it % 97).toByte() }
        val SUARA = ByteArray(700) { (it % 13).toByte() }
        // The page title "Kucing Lucu" becomes the start of the saved file name, and the source
        // points at m.mpd.
        const val HALAMAN = """<html><head><title>Kucing Lucu</title></head><body>
            <video controls><source src="m.mpd" type="application/dash+xml"></video></body></html>"""
        // A 10-second static manifest with two AVC video representations and one AAC audio
        // representation.
        const val MPD = """<?xml version="1.0"?><MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static"
            mediaPresentationDuration="PT10S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011"><Period>
            <AdaptationSet mimeType="video/mp4">
            <Representation id="v720" codecs="avc1.64001f" width="1280" height="720" bandwidth="800000"><BaseURL>v720.mp4</BaseURL></Representation>
            <Representation id="v360" codecs="avc1.64001e" width="640" height="360" bandwidth="300000"><BaseURL>v360.mp4</BaseURL></Representation>
            </AdaptationSet><AdaptationSet mimeType="audio/mp4">
            <Representation id="a" codecs="mp4a.40.2" bandwidth="64000"><BaseURL>a.m4a</BaseURL></Representation>
            </AdaptationSet></Period></MPD>"""

        // Builds a box as a 4-byte big-endian total length (header plus payload), a 4-byte type,
        // then the payloads joined. For example, ftyp with two 4-byte payloads has length 16.
        fun kotak(jenis: String, vararg isi: ByteArray): ByteArray {
            val b = isi.fold(ByteArray(0), ByteArray::plus)
            return ByteBuffer.allocate(8 + b.size).putInt(8 + b.size).put(jenis.toByteArray()).put(b).array()
        }

        /** M4A terkecil yang diterima ffmpeg saat yt-dlp membetulkan wadah m4a DASH: satu jalur suara tanpa contoh. */
        fun m4a(): ByteArray {
            val mp4a = kotak("mp4a", ByteArray(6), byteArrayOf(0, 1), ByteArray(8),
                ByteBuffer.allocate(12).putShort(1).putShort(16).putInt(0).putInt(44100 shl 16).array())
            val stbl = kotak("stbl", kotak("stsd", ByteArray(4), byteArrayOf(0, 0, 0, 1), mp4a))
            val mdhd = kotak("mdhd", ByteArray(12), ByteBuffer.allocate(4).putInt(1000).array(), ByteArray(8))
            val hdlr = kotak("hdlr", ByteArray(8), "soun".toByteArray(), ByteArray(13))
            // Each kotak call wraps its children, so every outer length includes the nested boxes.
            return kotak("ftyp", "M4A ".toByteArray(), ByteArray(4)) +
                kotak("moov", kotak("trak", kotak("mdia", mdhd, hdlr, kotak("minf", stbl))))
        }
    }
}
