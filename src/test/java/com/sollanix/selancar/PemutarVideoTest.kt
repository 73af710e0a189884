/*
 * Drives the video player activity under Robolectric against a MediaUji media store and a bound
 * LayananPutar, checking the resume text, touch gestures, speed, lock, rotation, saving on stop,
 * error messages and subtitle choice. Each test builds a WAV-backed video row with video(), opens
 * PemutarVideo on its Uri through buka(), then reads views, dialogs and Posisi while calling
 * pause, seekTo and play on the object held in Putar.p. PohonUji answers the document-tree lookups
 * of the subtitle test. Because Putar state outlives a single test, tutup() clears it after every
 * run.
 */
package com.sollanix.selancar

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.session.MediaController
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Pohon SAF host (penyimpanan utama): folder Movies berisi Film.srt dan Lain.srt. */
private class PohonUji : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the Uri, selection and sort order: every query yields the same two rows, with
     * document ids under primary:Movies, and the subtitle test expects Film.srt to be picked from
     * them.
     */
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = MatrixCursor(
        arrayOf("document_id", "_display_name")).apply { listOf("Film.srt", "Lain.srt").forEach { addRow(arrayOf("primary:Movies/$it", it)) } }
    /**
     * Every opened document gets the same one-cue SRT body. It is rewritten into cacheDir on each
     * call and opened read-only.
     */
    override fun openFile(u: Uri, m: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(context!!.cacheDir, "s.srt").apply { writeText("1\n00:00:00,000 --> 00:00:02,000\nHalo\n") },
        ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
}

/** Pemutar video dan subtitle (tugas 14, 15). */
@RunWith(RobolectricTestRunner::class)
class PemutarVideoTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var media: MediaUji
    private lateinit var layanan: LayananPutar

    /**
     * MediaUji is installed before the service is bound, so every test starts with an empty media
     * store and a live LayananPutar.
     */
    @Before fun siap() { media = pasangMediaUji(); layanan = ikatLayanan() }

    @After fun tutup() {   // Putar dan media3 hidup sepanjang JVM: lepas pemutar, pengendali, sesi
        // Nulling pengikat and Putar.p after releasing them means the next test's setup does not
        // find this test's objects.
        Putar.pengikat?.let(MediaController::releaseFuture); Putar.pengikat = null
        layanan.onDestroy()
        Putar.p?.release(); Putar.p = null
    }

    /** Video di Movies/: baku WAV 60 dtk (host tanpa dekoder video); null = tanpa berkas. */
    private fun video(nama: String, isi: ByteArray? = ByteBuffer.allocate(480_044).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(480_036).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(480_000).array()): Uri {
        // The default body is a 44-byte WAV header plus 480_000 data bytes. At 8000 one-byte
        // samples per second that is 60 s, the duration bukaVideo waits for. The row is filed
        // under Movies/ with the given display name.
        val v = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, nama); put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/")
        }
        val k = MediaStore.Video.Media.getContentUri("external")
        // When isi is null, only the row is inserted and no file is written, so opening the Uri
        // fails; this produces the missing-file message.
        return if (isi == null) media.insert(k, v) else media.tambah(k, v, isi)
    }

    /**
     * setup() runs create, start and resume, so the player is already attached when the test reads
     * views.
     */
    private fun buka(u: Uri) = Robolectric.buildActivity(PemutarVideo::class.java, Intent(Intent.ACTION_VIEW, u)).setup()
    private fun PemutarVideo.teks(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PemutarVideo.klik(id: Int) = findViewById<View>(id).performClick()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun PemutarVideo.pilihanSub(): List<String> {
        // Resetting ShadowDialog first makes getLatestDialog return the dialog opened by this
        // click, not an earlier one. The labels are read from the list adapter in display order.
        ShadowDialog.reset(); klik(R.id.vSub); tunggu { ShadowDialog.getLatestDialog()?.isShowing == true }
        return dialog().listView.let { l -> (0 until l.count).map { l.adapter.getItem(it).toString() } }
    }
    /**
     * Acts on the dialog that ShadowDialog returned last, so it must follow pilihanSub or another
     * click that opens a list dialog.
     */
    private fun pilih(i: Int) = dialog().listView.performItemClick(null, i, 0)

    @Test fun bukaVideo() {
        val u = video("Film.mp4")
        // Putar.pemutar runs before the saved position is written. 3_909_000 ms is 3909 s, which
        // is 1 h 5 min 9 s, hence the 1:05:09 text checked below.
        Putar.pemutar(app); Posisi.tulis(u.toString(), 3_909_000, 7_200_000)
        val c = buka(u); val a = c.get(); val pl = Putar.p!!
        assertEquals("Film", a.teks(R.id.vJudul)); assertEquals("video", Putar.jenis)
        assertEquals("Melanjutkan dari 1:05:09", a.teks(R.id.vLanjutTeks))
        // Pausing at 6_000 gives the gestures a fixed starting point. Waiting for a 60_000 ms
        // duration means the WAV has been read before any gesture seeks.
        pl.pause(); pl.seekTo(6_000); tunggu { pl.duration == 60_000L }

        // gestur: ketuk ganda kanan +10 dtk, geser mendatar lompat, geser tegak kiri = terang
        val g = a.findViewById<View>(R.id.gambarVideo)
        val w = g.width.toFloat(); val h = g.height.toFloat()
        // All events share one clock base t; each gesture passes its own down time as awal.
        val t = SystemClock.uptimeMillis()
        fun sentuh(dt: Long, aksi: Int, x: Float, y: Float, awal: Long = t) =
            g.dispatchTouchEvent(MotionEvent.obtain(awal, t + dt, aksi, x, y, 0))
        // Actions 0, 1 and 2 are MotionEvent ACTION_DOWN, ACTION_UP and ACTION_MOVE. Two taps 100
        // ms apart at 90% width form a double tap on the right, so 6_000 + 10_000 = 16_000.
        sentuh(0, 0, w * 0.9f, h / 2); sentuh(30, 1, w * 0.9f, h / 2)
        sentuh(100, 0, w * 0.9f, h / 2, t + 100); sentuh(130, 1, w * 0.9f, h / 2, t + 100)
        assertEquals(16_000, pl.currentPosition)
        // A move from 25% to 50% width shows the pending jump, 15 s here, and the target 0:16 +
        // 0:15 = 0:31 before release. The seek is applied only on ACTION_UP.
        sentuh(1000, 0, w * 0.25f, h / 2, t + 1000); sentuh(1050, 2, w * 0.5f, h / 2, t + 1000)
        assertEquals("+0:15\n0:31 / 1:00", a.teks(R.id.infoGeser))
        sentuh(1100, 1, w * 0.5f, h / 2, t + 1000)
        assertEquals(31_000, pl.currentPosition)
        // An upward drag on the left tenth of the view raises window brightness to 1f and shows
        // the penunjuk indicator.
        sentuh(2000, 0, w * 0.1f, h / 2, t + 2000); sentuh(2050, 2, w * 0.1f, h * 0.1f, t + 2000)
        assertEquals(1f, a.window.attributes.screenBrightness)
        assertTrue(a.findViewById<View>(R.id.penunjuk).isShown)

        // kecepatan, kunci, putar layar
        a.klik(R.id.vCepat); pilih(4)
        assertEquals(1.5f, pl.playbackParameters.speed)
        val kendali = a.findViewById<View>(R.id.kendali)
        // Locking hides the controls; the unlock button brings them back.
        a.klik(R.id.vKunci); assertFalse(kendali.isShown)
        a.klik(R.id.vBukaKunci); assertTrue(kendali.isShown)
        a.klik(R.id.vPutarLayar)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)

        // berhenti: posisi tersimpan, video dijeda kecuali suara di latar nyala
        pl.seekTo(6_000); pl.play()
        // pause().stop() runs the activity's stop callbacks. Playback must then be paused, and
        // Posisi must hold the exact current position, at least the 6_000 sought.
        c.pause().stop()
        assertTrue(!pl.playWhenReady && Posisi.baca(u.toString()).first == pl.currentPosition && pl.currentPosition >= 6_000)
        // With background audio switched on, the same stop leaves playWhenReady true.
        c.restart().resume(); pl.play(); a.klik(R.id.vLatar)
        assertEquals("Suara di latar: NYALA", a.teks(R.id.vLatar))
        c.pause().stop()
        assertTrue(pl.playWhenReady)
        c.restart().resume()

        // galat: berkas hilang, isi tak dikenal
        c.newIntent(Intent(Intent.ACTION_VIEW, video("Hilang.mp4", null)))
        tunggu { a.teks(R.id.infoGeser) == "Berkas video sudah tidak ada (dihapus / dipindah)." }
        c.newIntent(Intent(Intent.ACTION_VIEW, video("Rusak.mp4", "bukan video".toByteArray())))
        tunggu { a.teks(R.id.infoGeser) == "Tak bisa memutar: ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED" }
    }

    /**
     * PohonUji is registered under the external-storage documents authority, so the tree Uri
     * granted below resolves to its two-file listing.
     */
    @Test fun subtitle() {
        Robolectric.setupContentProvider(PohonUji::class.java, "com.android.externalstorage.documents")
        val u = video("Film.mp4")
        val a = buka(u).get(); val s = u.toString()
        Putar.p!!.pause()
        // belum ada izin folder: tak ada subtitle otomatis; pilihan menawarkan izin folder
        val isi = a.pilihanSub()
        assertNull(Posisi.subtitle(s))
        pilih(isi.indexOfFirst { it.startsWith("Izinkan folder") })
        // Choosing that entry must start ACTION_OPEN_DOCUMENT_TREE for a result. The reply uses
        // result code -1, Activity.RESULT_OK, with read permission on the tree primary:Movies.
        val minta = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, minta.intent.action)
        val pohon = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies")
        shadowOf(a).receiveResult(minta.intent, -1, Intent().setData(pohon).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        // pohon mencakup Movies/: Film.srt dipasang dan diingat
        tunggu { Posisi.subtitle(s) != null }
        assertEquals("Film.srt", Uri.parse(Posisi.subtitle(s)).lastPathSegment!!.substringAfterLast('/'))
        assertEquals(Putar.PILIH_SRT, Posisi.pilihanSub(s))
        assertEquals("Subtitle: Film.srt", a.teks(R.id.infoGeser))
        // cakup compares whole path components: primary:Movies does not cover primary:Movies-Lama/
        // even though its text is a prefix.
        assertFalse(MasukPohon.cakup("primary:Movies", "primary:Movies-Lama/"))   // batas komponen

        // pilihan "Mati" diingat dan mematikan trek teks
        a.pilihanSub(); pilih(0)
        assertEquals(Putar.PILIH_MATI, Posisi.pilihanSub(s))
        assertTrue(C.TRACK_TYPE_TEXT in Putar.p!!.trackSelectionParameters.disabledTrackTypes)

        // .srt pilihan sendiri
        pilih(a.pilihanSub().size - 1)
        val srt = media.tambah(MediaStore.Files.getContentUri("external"), ContentValues(), "1\n00:00:00,000 --> 00:00:01,000\nHai\n".toByteArray())
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, -1, Intent().setData(srt))
        assertEquals(srt.toString(), Posisi.subtitle(s))
        assertEquals(Putar.PILIH_SRT, Posisi.pilihanSub(s))
        assertEquals(srt, Putar.p!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations[0].uri)
    }
}
