/*
 * Tests the music library, now-playing screen, lyrics and media session inside Robolectric with a
 * test MediaStore and a bound LayananPutar. Every network call is caught by JagaLrclib, so LRCLIB
 * requests reach a local server only when a test sets the uji.lrclib property. Putar keeps its
 * player and controller in static fields that outlive each test, so siap and tutup set up and
 * release them around every test. Songs and sidecar files are written through lagu and berkas,
 * then read back by the app's own queries.
 */
package com.sollanix.selancar

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.provider.MediaStore.MediaColumns as K
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.recyclerview.widget.RecyclerView
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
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
import org.robolectric.shadows.ShadowPopupMenu

/**
 * LRCLIB tak pernah dihubungi: https ke lrclib.net dialihkan ke server lokal "uji.lrclib", https ke
 * mesin ini lewat penangan bawaan (tes lain memakainya), https lain ditolak.
 */
private object JagaLrclib : URLStreamHandlerFactory {
    // Dibuat sebelum pabrik ini terpasang, jadi memegang penangan https bawaan JDK.
    private val bawaan = URL("https://127.0.0.1/")
    /**
     * Only https gets a custom handler; returning null for other protocols leaves them on the JDK
     * default handlers.
     */
    override fun createURLStreamHandler(protokol: String) = if (protokol != "https") null else object : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            // URL(context, spec) reuses the context URL's handler when the protocols match, so
            // local https goes through the JDK handler captured in bawaan instead of back into
            // this factory.
            if (u.host == "127.0.0.1" || u.host == "localhost") return URL(bawaan, u.toString()).openConnection()
            // The property is read only for host lrclib.net; for any other host the Elvis branch
            // throws, so a test that forgets to start the local server fails instead of reaching
            // the internet.
            val port = System.getProperty("uji.lrclib")?.takeIf { u.host == "lrclib.net" }
                ?: throw IOException("tes: alamat luar ditolak")
            return URL("http://127.0.0.1:$port${u.file}").openConnection()
        }
    }
}

/** Pustaka musik, layar sedang diputar, lirik, dan sesi media (tugas 11, 12, 13, 16). */
@RunWith(RobolectricTestRunner::class)
class MusikTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var media: MediaUji
    private lateinit var layanan: LayananPutar

    /**
     * Runs before each test, so every test starts with LRCLIB denied, a fresh test MediaStore and
     * a bound service.
     */
    @Before fun siap() {
        // A JVM accepts only one URL stream handler factory and throws an Error on a second call,
        // so runCatching lets later tests keep the factory that is already installed.
        runCatching { URL.setURLStreamHandlerFactory(JagaLrclib) }
        System.clearProperty("uji.lrclib")
        // Confirms the guard is active: with the property cleared, lrclib.net must be refused.
        assertThrows(IOException::class.java) { URL("https://lrclib.net/").openConnection() }
        media = pasangMediaUji(); layanan = ikatLayanan()
    }

    /**
     * Without these releases the next test would find the previous player, controller future and
     * sleep setting still in the static Putar fields.
     */
    @After fun tutup() {   // Putar dan media3 hidup sepanjang JVM: lepas pemutar, pengendali, sesi
        Putar.aturTidur(0)
        Putar.pengikat?.let(MediaController::releaseFuture); Putar.pengikat = null
        layanan.onDestroy()
        Putar.p?.release(); Putar.p = null
    }

    /** WAV 8 kHz mono 8 bit sepanjang [detik]. */
    private fun wav(detik: Int): ByteArray {
        // Builds a 44-byte header plus one byte per sample: PCM format 1, one channel, 8000 Hz,
        // byte rate 8000, block align 1, 8 bits. For detik = 8, n = 64000, so the array is 64044
        // bytes long and the RIFF size field is 64036.
        val n = 8000 * detik
        return ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000)
            .putShort(1).putShort(8).put("data".toByteArray()).putInt(n).array()
    }

    /**
     * The DURATION column is written separately from the audio bytes, so a listing can report 40 s
     * for an 8 s WAV; the lrclibLokal test sets it to 0 to force the duration to come from the
     * player.
     */
    private fun lagu(judul: String, penyanyi: String = "Rina", album: String = "", durasi: Long = 40_000,
                     folder: String = "Music/", nama: String = "$judul.wav", isi: ByteArray = wav(8)): Uri =
        media.tambah(MediaStore.Audio.Media.getContentUri("external"), ContentValues().apply {
            put(K.TITLE, judul); put(K.ARTIST, penyanyi); put(K.ALBUM, album); put(K.DURATION, durasi)
            put(K.RELATIVE_PATH, folder); put(K.DISPLAY_NAME, nama)
        }, isi)

    /**
     * Writes a plain file into the Files collection, so the tests can place .lrc sidecars in
     * chosen folders.
     */
    private fun berkas(folder: String, nama: String, isi: String): Uri = media.tambah(MediaStore.Files.getContentUri("external"),
        ContentValues().apply { put(K.RELATIVE_PATH, folder); put(K.DISPLAY_NAME, nama) }, isi.toByteArray())

    /** MP3 (bingkai MPEG kosong) dengan tag ID3v2.3 berisi frame USLT [teks]. */
    private fun mp3Uslt(teks: String): ByteArray {
        // Frame body: text encoding byte 0 (ISO-8859-1), language "eng", an empty descriptor ended
        // by 0, then the text.
        val isi = byteArrayOf(0) + "eng".toByteArray() + 0 + teks.toByteArray(Charsets.ISO_8859_1)
        // The frame size is a plain big-endian int, and it is followed by two zero flag bytes.
        val f = "USLT".toByteArray() + ByteBuffer.allocate(4).putInt(isi.size).array() + 0 + 0 + isi
        // The tag size is written only into the last two synchsafe bytes, so it is correct only
        // while the frame is under 16384 bytes.
        val id3 = "ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, (f.size shr 7).toByte(), (f.size and 127).toByte()) + f
        // The tag is followed by 40 zero-filled blocks of 417 bytes, each starting with the same
        // three header bytes.
        return id3 + (1..40).flatMap { ByteArray(417).apply { this[0] = -1; this[1] = -5; this[2] = -112 }.asList() }
    }

    /**
     * Opens the screen with ACTION_VIEW on a song URI, the same way a file opened from another app
     * arrives.
     */
    private fun sedangDiputar(u: Uri) =
        Robolectric.buildActivity(SedangDiputar::class.java, Intent(Intent.ACTION_VIEW, u)).setup()

    /**
     * Opens the real popup through sMenu, then calls its listener directly with the item id
     * instead of tapping the row.
     */
    private fun SedangDiputar.menu(id: Int) {
        klik(R.id.sMenu)
        val m = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(m).onMenuItemClickListener.onMenuItemClick(m.menu.findItem(id))
    }

    private fun Activity.teks(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.klik(id: Int) = findViewById<View>(id).performClick()
    /**
     * The !! throws if the activity started nothing, which makes a missing navigation fail the
     * test.
     */
    private fun Activity.dibuka() = shadowOf(this).nextStartedActivity.component!!.className
    private fun pilih(baris: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, baris, 0)
    /**
     * i is a child index of the RecyclerView, so only rows that have been laid out can be read.
     */
    private fun RecyclerView.baris(i: Int, id: Int) = getChildAt(i).findViewById<TextView>(id).text.toString()

    @Test fun pustakaMusik() {
        // The Recall folder must stay listed: the filter must not drop it just because the folder
        // name contains "call".
        lagu("Beta", album = "Senja", durasi = 65_000, folder = "Music/Recall/")   // "call" di dalam kata lain
        lagu("alfa", "<unknown>", durasi = 3_909_000, folder = "Download/")
        // Neither of these is listed: one is in a recordings folder and the other lasts only 5 s,
        // which leaves exactly two songs.
        lagu("Rekaman", folder = "Recordings/"); lagu("Pendek", durasi = 5_000)   // tak layak
        // izin ditolak → pesan → Setelan aplikasi; izin diberikan di sana, kembali → lagu dibaca
        val c = Robolectric.buildActivity(Musik::class.java).setup(); val a = c.get()
        // Answers the permission request with -1 (denied), which leaves the empty state with its
        // button to the app settings.
        shadowOf(a).lastRequestedPermission.let { a.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(-1)) }
        a.klik(R.id.mKosong)
        val setelan = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, setelan.action)
        // Permission is granted while the activity is stopped, so the list must be reloaded on
        // return, not when it is first created.
        c.pause().stop(); shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        shadowOf(a).receiveResult(setelan, Activity.RESULT_CANCELED, null); c.restart().start().resume()
        val daftar = a.findViewById<RecyclerView>(R.id.mDaftar)
        // The library loads asynchronously, so the test polls until the header and both rows are
        // present.
        tunggu { a.teks(R.id.mKet).startsWith("2 ") && daftar.childCount == 2 }
        assertEquals("2 LAGU · MUSIC/RECALL, DOWNLOAD", a.teks(R.id.mKet))
        // urut judul tanpa peduli huruf; durasi lewat teksWaktu
        assertEquals(listOf("alfa", "Beta"), (0..1).map { daftar.baris(it, R.id.laguJudul) })
        // teksWaktu(3_909_000) gives 3909 s, so 1 h, 5 min, 9 s → "1:05:09". 65_000 ms gives 65 s
        // → "1:05". The rows are sorted alfa before Beta, ignoring case.
        assertEquals(listOf("1:05:09", "1:05"), (0..1).map { daftar.baris(it, R.id.laguDurasi) })
        // The "<unknown>" artist is shown as "Tak dikenal", and the folder "Download/" is shown
        // without its slash.
        assertEquals("Tak dikenal · Download", daftar.baris(0, R.id.laguKet))

        // chip Penyanyi → kelompok; buka satu, kembali menutupnya
        val chip = a.findViewById<android.widget.LinearLayout>(R.id.mChip)
        // Chip 2 groups the songs by artist, giving two groups: Rina and the unknown artist.
        chip.getChildAt(2).performClick(); tunggu { daftar.childCount == 2 && daftar.baris(0, R.id.laguJudul) == "Rina" }
        assertEquals("2 PENYANYI", a.teks(R.id.mKet))
        assertEquals(View.GONE, a.findViewById<View>(R.id.mAksi).visibility)
        daftar.getChildAt(0).performClick(); tunggu { daftar.childCount == 1 }
        assertEquals("Rina", a.teks(R.id.mJudul)); assertEquals("1 LAGU", a.teks(R.id.mKet))
        // Back first closes an open group and restores the group list and its header, rather than
        // leaving the screen.
        a.onBackPressedDispatcher.onBackPressed(); shadowOf(a.mainLooper).idle()
        assertEquals("Musik", a.teks(R.id.mJudul)); assertEquals("2 PENYANYI", a.teks(R.id.mKet))
        chip.getChildAt(0).performClick()

        // cari (juga album) lalu putar semua: antrean dari hasil cari, layar putar dibuka
        a.klik(R.id.mTombolCari)
        a.findViewById<TextView>(R.id.mCari).text = "senja"
        // The count changes without waiting, and "senja" matches the album "Senja" regardless of
        // case, even though no title contains it.
        assertEquals("1 LAGU · MUSIC/RECALL, DOWNLOAD", a.teks(R.id.mKet))
        a.klik(R.id.mPutarSemua)
        assertEquals(SedangDiputar::class.java.name, a.dibuka())
        assertEquals("Pencarian \"senja\" · 1 lagu", Putar.asal); assertEquals("Beta", Putar.kini()!!.judul)
        a.onBackPressedDispatcher.onBackPressed(); tunggu { daftar.childCount == 2 }

        // ketuk baris: antrean seluruh daftar mulai dari baris itu; mini pemutar ikut; acak
        daftar.getChildAt(1).performClick()
        val pl = Putar.p!!
        // Tapping row 1 queues the whole sorted list, so the queue holds 2 songs and starts at
        // index 1, which is Beta.
        assertEquals(2, pl.mediaItemCount); assertEquals(1, pl.currentMediaItemIndex)
        assertEquals("Semua musik · 2 lagu", Putar.asal); assertFalse(pl.shuffleModeEnabled)
        tunggu { a.teks(R.id.miniJudul) == "Beta" && a.findViewById<View>(R.id.mini).isShown }
        assertEquals("Rina", a.teks(R.id.miniPenyanyi))
        a.klik(R.id.mAcak)
        // Turning shuffle on keeps the queue the same length.
        assertTrue(pl.shuffleModeEnabled); assertEquals(2, pl.mediaItemCount)
    }

    @Test fun sedangDiputar() {
        val d = listOf("Satu", "Dua", "Tiga").map { Media(lagu(it).toString(), it, "Rina", folder = "Music/") }
        Putar.putarDaftar(app, d, 0, false, "Album · Uji")
        val pl = Putar.p!!
        pl.pause()   // AudioTrack host menghabiskan lagu seketika
        val a = Robolectric.buildActivity(SedangDiputar::class.java).setup().get()
        // The folder "Music/" is shown without its slash after the artist.
        assertEquals("Satu", a.teks(R.id.sJudul)); assertEquals("Rina · Music", a.teks(R.id.sPenyanyi))
        assertEquals("Dari: Album · Uji", a.teks(R.id.sAsal))
        a.klik(R.id.sBerikut); tunggu { a.teks(R.id.sJudul) == "Dua" }
        a.klik(R.id.sSebelum); tunggu { a.teks(R.id.sJudul) == "Satu" }

        // ulang: mati → semua → satu (tanda "1"); antrean (diputar ulang satu: lagu pilihan tetap kini)
        val ulang = a.findViewById<View>(R.id.sUlang)
        val satu = a.findViewById<View>(R.id.sUlangSatu)
        // The main looper is idled so the repeat-mode change reaches the button views before they
        // are checked.
        ulang.performClick(); shadowOf(a.mainLooper).idle()
        assertEquals(Player.REPEAT_MODE_ALL, pl.repeatMode); assertEquals(View.GONE, satu.visibility)
        ulang.performClick(); shadowOf(a.mainLooper).idle()
        assertEquals(Player.REPEAT_MODE_ONE, pl.repeatMode); assertEquals(View.VISIBLE, satu.visibility)
        a.klik(R.id.sAcak); assertTrue(pl.shuffleModeEnabled)
        a.klik(R.id.sTombolAntrean)
        val l = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val isi = (0 until 3).map { l.adapter.getItem(it).toString() }
        // Even with shuffle on, exactly one queue row is marked as playing, and it is still Satu.
        assertEquals(listOf("▶  Satu — Rina"), isi.filter { it.startsWith("▶") })
        pilih(isi.indexOfFirst { it.startsWith("Tiga") }); tunggu { a.teks(R.id.sJudul) == "Tiga" }
        // One more press moves the repeat mode from ONE to OFF, completing the cycle.
        pl.pause(); ulang.performClick(); assertEquals(Player.REPEAT_MODE_OFF, pl.repeatMode)

        // waktu tidur: 30 menit, lalu sesudah lagu ini
        a.klik(R.id.sTombolTidur); pilih(2); assertEquals("30 mnt", a.teks(R.id.sTombolTidur))
        a.klik(R.id.sTombolTidur); pilih(4)
        assertEquals("sesudah ini", a.teks(R.id.sTombolTidur)); assertTrue(pl.pauseAtEndOfMediaItems)

        // waktu kini lewat teksWaktu
        pl.seekTo(5_000); tunggu { a.teks(R.id.sKini) == "0:05" }
        a.klik(R.id.sMain); assertTrue(pl.playWhenReady)
    }

    @Test fun bukaBerkasDanAlihVideo() {
        val u = lagu("Berkas Uji", "<unknown>")
        val a = sedangDiputar(u).get()
        // The "<unknown>" artist from MediaStore turns into an empty string in the Media built
        // from the opened URI.
        assertEquals(Media(u.toString(), "Berkas Uji", "", durasi = 40_000), Putar.kini())
        assertEquals("Dari: Berkas", a.teks(R.id.sAsal))
        // yang diputar video dan layar dibuka tanpa berkas → pemutar video
        Putar.putarVideo(app, Media("content://media/external/video/media/99", "Film", video = true))
        val b = Robolectric.buildActivity(SedangDiputar::class.java).setup().get()
        // When the current item is a video and no URI is passed in, the screen hands over to
        // PemutarVideo and finishes itself.
        assertEquals(PemutarVideo::class.java.name, b.dibuka())
        assertTrue(b.isFinishing)
    }

    @Test fun layananMenjawabPengendali() {
        val u = listOf("Satu", "Dua").map { lagu(it) }
        Putar.putarDaftar(app, u.map { Media(it.toString(), "x") }, 0, false, "Uji")
        // The controller future connects asynchronously, so the test waits for it to complete
        // before calling get.
        Putar.p!!.pause(); tunggu { Putar.pengikat!!.isDone }
        val k = Putar.pengikat!!.get()
        assertTrue(k.isConnected); assertEquals(2, k.mediaItemCount)
        // The controller sees the content URI string as the mediaId.
        assertEquals(u[0].toString(), k.currentMediaItem!!.mediaId)
        k.seekToNextMediaItem(); k.play()
        // Commands sent through the controller must reach the shared Putar player: the next song,
        // and playback started.
        tunggu { Putar.p!!.currentMediaItemIndex == 1 && Putar.p!!.playWhenReady }
    }

    @Test fun uraiLirik() {
        // BOM, metadata, offset, beberapa tanda per baris, fraksi 1–3 angka, urut waktu
        val d = Lirik.urai("\uFEFF[ar:Rina]\n[00:01]Nol\n[offset:+500]\n[00:12.5][01:02.45]Reff\n[00:03.123]Awal\nbukan baris")
        // The offset line applies only to lines after it. Nol keeps 1000. Awal 3.123 s becomes
        // 3123 − 500 = 2623. Reff 12.5 s becomes 12000 and 1:02.45 becomes 62450 − 500 = 61950.
        // Fractions with 1, 2 or 3 digits mean tenths, hundredths or milliseconds. Untimed lines
        // are dropped, and the result is sorted by time.
        assertEquals(listOf(BarisLirik(1000, "Nol"), BarisLirik(2623, "Awal"), BarisLirik(12000, "Reff"), BarisLirik(61950, "Reff")), d)
        // barisKini returns the last line whose time is ≤ the position, or -1 before the first
        // line. So 999 → -1, 2700 → 1 (Awal at 2623), and 99 999 → 3.
        assertEquals(listOf(-1, 0, 1, 3), listOf(999L, 1000, 2700, 99_999).map { Lirik.barisKini(d, it) })
        // teks biasa: ujung kosong dipangkas, pemisah bait dipertahankan, tak ikut berjalan
        assertEquals(listOf(BarisLirik(-1, "Bait satu"), BarisLirik(-1, ""), BarisLirik(-1, "Bait dua")),
            Lirik.urai("\n\n Bait satu \n\nBait dua\n\n"))
        // judul unggahan dibersihkan untuk LRCLIB
        assertEquals("Senja" to "rina", Lirik.bersihkan("Rina – Senja [Lirik] feat. Budi 1080p", "rina"))
    }

    @Test fun sumberLirik() {
        val lrc = "[00:00.00]Baris satu\n[00:04.00]Baris dua"
        val u = lagu("Lagu")
        berkas("Music/", "Lagu.lrc", lrc)
        // A .lrc with the same name in another folder must not be picked; only the song's own
        // folder counts.
        berkas("Lain/", "Lagu.lrc", "[00:00.00]Salah folder")
        val sumber = { a: SedangDiputar -> a.teks(R.id.sSumberLirik) }
        // USLT tertanam (layar ditutup: layar terbuka ikut memuat lirik lagu kini)
        val cb = sedangDiputar(lagu("Tanam", nama = "Tanam.mp3", isi = mp3Uslt("Lirik tertanam")))
        tunggu { sumber(cb.get()) == "Lirik: tertanam di berkas lagu · tanpa waktu (tidak ikut berjalan)" }
        assertEquals("Lirik tertanam", cb.get().teks(R.id.sLirikKecil))
        // The first screen is destroyed so it does not load lyrics for the next current song while
        // the later checks run.
        cb.pause().stop().destroy()
        // tersimpan menang atas .lrc; teks biasa tanpa waktu
        Lirik.simpan(app, u.toString(), "Teks biasa\nbaris dua")
        val a = sedangDiputar(u).get()
        tunggu { sumber(a) == "Lirik: tersimpan di HP · tanpa waktu (tidak ikut berjalan)" }
        assertEquals("Teks biasa\nbaris dua", a.teks(R.id.sLirikKecil))
        // cari lagi: lupakan simpanan → .lrc sefolder, lalu disimpan
        a.menu(3)
        tunggu { sumber(a) == "Lirik: berkas .lrc di folder lagu" }
        assertEquals(lrc, Lirik.simpanan(app, u.toString()))
        // pilih .lrc sendiri
        val pilihan = berkas("Download/", "lain.lrc", "[00:00.00]Pilihan")
        a.menu(2)
        // -1 is RESULT_OK; the picker result carries the URI of the chosen .lrc.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, -1, Intent().setData(pilihan))
        assertEquals("Lirik: berkas pilihan Anda", sumber(a))
        assertEquals("[00:00.00]Pilihan", Lirik.simpanan(app, u.toString()))
    }

    @Test fun lrclibLokal() {
        val minta = mutableListOf<String>()
        val srv = serverUji("/api/" to { x ->
            minta += x.requestURI.toString()
            // /api/get always answers 404, which forces the fallback to /api/search.
            if (x.requestURI.path == "/api/get") kirim(x, ByteArray(0), kode = 404)
            else kirim(x, """[{"duration":100,"syncedLyrics":"[00:01.00]Salah"},
                {"duration":41.5,"syncedLyrics":null,"plainLyrics":"Polos"},
                {"duration":39.0,"syncedLyrics":"[00:00.50]Benar"}]""".toByteArray(), "application/json")
        })
        // Setting the port switches JagaLrclib from refusing lrclib.net to redirecting it to this
        // server.
        System.setProperty("uji.lrclib", srv.address.port.toString())
        try {
            // tanpa durasi tersimpan: durasi diambil dari pemutar (40 dtk)
            val u = lagu("Rina - Senja (Official Video)", "<unknown>", durasi = 0, isi = wav(40))
            val a = sedangDiputar(u).get()
            tunggu { a.teks(R.id.sSumberLirik) == "Lirik: LRCLIB (±3 KB, disimpan)" }
            // get tepat dulu, lalu cari; kandidat berdurasi ±5 dtk yang ber-LRC dipilih
            assertEquals(listOf("/api/get?track_name=Senja&artist_name=Rina&duration=40", "/api/search?q=Rina+Senja"), minta)
            assertEquals("[00:00.50]Benar", Lirik.simpanan(app, u.toString()))
        } finally { srv.stop(0); System.clearProperty("uji.lrclib") }
    }
}
