package com.sollanix.selancar

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

/**
 * Satu-satunya pemutar aplikasi: ExoPlayer (media3), dengan sesi media
 * (Media3 session) lewat [LayananPutar].
 */
object Putar {

    private lateinit var app: Context
    internal var p: ExoPlayer? = null
    internal var pengikat: ListenableFuture<MediaController>? = null

    /** "musik" | "video" — menentukan gaya layar putar yang dibuka. */
    var jenis = "musik"; private set
    /** Keterangan asal lagu, mis. "Album · Padi". */
    var asal = ""; private set
    /** Sudah dari posisi berapa lagu mulai (0 = dari awal). */
    var dilanjutkanDari = 0L; private set

    /** Opsi layar putar — tersimpan di preferensi "putar". */
    var videoDiLatar: Boolean
        get() = app.getSharedPreferences("putar", Context.MODE_PRIVATE).getBoolean("videoLatar", false)
        set(v) { app.getSharedPreferences("putar", Context.MODE_PRIVATE).edit().putBoolean("videoLatar", v).apply() }

    /** Waktu tidur: ms Unix kapan putaran dijeda otomatis (0 = mati). */
    var tidurSampai = 0L; private set
    /** Jeda di akhir lagu ini (opsi "sesudah lagu ini"). */
    var tidurSesudahLagu = false; private set

    // -- Baku trek subtitle ---------------------------------------------------

    const val ID_SRT = "selancar-srt"   // id trek subtitle dari berkas .srt
    const val PILIH_MATI = "mati"       // pilihan permanen: tanpa teks
    const val PILIH_SRT = "srt"         // pilihan permanen: teks dari berkas .srt

    private val utama = Handler(Looper.getMainLooper())
    private var detakKe = 0

    fun pemutar(c: Context): ExoPlayer {
        // One shared player. The first call also sets app, which videoDiLatar and Posisi need
        // before any use.
        p?.let { return it }
        app = c.applicationContext
        val pemutar = ExoPlayer.Builder(app)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true) // jeda saat headphone dicabut
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .setSeekBackIncrementMs(10_000L)   // mundur 10 dtk
            .setSeekForwardIncrementMs(10_000L)
            .build()
        // Trek subtitle bahasa Indonesia diutamakan.
        pemutar.trackSelectionParameters = pemutar.trackSelectionParameters.buildUpon()
            .setPreferredTextLanguages("id", "in", "ind")
            .build()
        pemutar.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, alasan: Int) {
                // Lanjutkan dari tempat berhenti bila perlu, kecuali saat daftar baru dipasang
                // (putarVideo/putarDaftar memanggilnya sendiri).
                if (alasan != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) lanjutkanJikaPerlu()
            }

            override fun onTracksChanged(t: Tracks) {
                // Trek baru diketahui: terapkan lagi pilihan subtitle pengguna (hanya video).
                if (jenis == "video") terapkanPilihanSub()
            }

            // Saat berpindah ke item lain, simpan posisi terakhir item yang ditinggalkan.
            override fun onPositionDiscontinuity(
                lama: Player.PositionInfo, baru: Player.PositionInfo, alasan: Int,
            ) {
                val item = lama.mediaItem
                // Only writes when the item actually changes, so seeking within the same item
                // doesn't save here. The left item's position comes from the old PositionInfo.
                if (item != null && item.mediaId != baru.mediaItem?.mediaId) {
                    val durasi = Posisi.baca(item.mediaId).second
                    // Prefers the stored duration, then the "durasi" extra set by keItem,
                    // otherwise 0.
                    val d = durasi.takeIf { it > 0 }
                        ?: item.mediaMetadata.extras?.getLong("durasi") ?: 0L
                    Posisi.tulis(item.mediaId, lama.positionMs, d)
                }
            }

            override fun onIsPlayingChanged(main: Boolean) {
                // Saves on both start and pause, so a pause always records the latest position.
                simpanPosisi()
                if (main) {
                    utama.removeCallbacks(detak) // cegah detak ganda bila dipicu berkali-kali
                    utama.post(detak)
                }
            }

            override fun onPlayWhenReadyChanged(jalan: Boolean, alasan: Int) {
                // "Sesudah lagu ini": begitu pemutar berhenti di akhir item,
                // matikan timer supaya tak memicu lagi di item berikutnya.
                if (alasan == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM &&
                    tidurSesudahLagu) {
                    tidurSesudahLagu = false
                    pemutar.setPauseAtEndOfMediaItems(false)
                }
            }
        })
        p = pemutar
        Posisi.pasang(app)
        return pemutar
    }

    /** Detak tiap detik selama memutar atau selama waktu tidur aktif. */
    private val detak = object : Runnable {
        override fun run() {
            val pl = p ?: return
            detakKe++
            // Simpan posisi tiap ~5 detak biarpun putaran masih jalan.
            if (detakKe % 5 == 0) simpanPosisi()
            // Waktu tidur: redam suara di 10 detik terakhir, lalu jeda.
            tidurSampai.takeIf { it > 0 }?.let { akhir ->
                val sisa = akhir - System.currentTimeMillis()
                if (sisa <= 0) {
                    // Volume goes back to 1 after the pause so the next play isn't silent. Zeroing
                    // tidurSampai ends the loop below unless playback continues.
                    pl.pause(); pl.volume = 1f; tidurSampai = 0
                } else if (sisa < 10_000) {
                    // Fades volume linearly over the last 10 seconds. For example, 5_000 ms left
                    // gives 0.5, and anything under 500 ms stays at the 0.05 floor.
                    pl.volume = (sisa / 10_000f).coerceIn(0.05f, 1f)
                }
            }
            // The tick only reschedules itself while playing or while a sleep timer runs.
            // Otherwise it stops, and onIsPlayingChanged or aturTidur posts it again.
            if (pl.isPlaying || tidurSampai > 0) utama.postDelayed(this, 1_000)
        }
    }

    /** Sambungkan pengendali sesi (izinkan layanan menampilkan notifikasi). Sekali saja. */
    fun sambungLayanan(c: Context) {
        // Connects only once. onDisconnected clears pengikat so a later call builds a new
        // controller.
        if (pengikat != null) return
        val app = c.applicationContext
        pengikat = MediaController.Builder(
            app, SessionToken(app, ComponentName(app, LayananPutar::class.java))
        ).setListener(object : MediaController.Listener {
            override fun onDisconnected(k: MediaController) { pengikat = null }
        }).buildAsync()
    }

    /** Lagu yang sedang diputar, atau null bila belum ada apa-apa. */
    fun kini(): Media? = p?.currentMediaItem?.let(::dariItem)

    /** Putar satu berkas video, dengan subtitle tersimpan bila ada. */
    fun putarVideo(c: Context, m: Media, sub: Uri? = Posisi.subtitle(m.uri)?.let(Uri::parse)) {
        val pemutar = pemutar(c)
        jenis = "video"
        asal = "Video"
        // Video always plays as a single item, so shuffle and repeat left over from music are
        // switched off.
        pemutar.shuffleModeEnabled = false
        pemutar.repeatMode = Player.REPEAT_MODE_OFF
        pemutar.setMediaItem(keItem(m, sub))
        pemutar.prepare()
        lanjutkanJikaPerlu()
        pemutar.play()
        sambungLayanan(c)
    }

    /**
     * Putar daftar lagu dari sebuah keterangan (album, tangkapan, pilihan).
     * @param mulai indeks lagu pertama. @param acak urutan dikocok.
     */
    fun putarDaftar(c: Context, daftar: List<Media>, mulai: Int, acak: Boolean, keterangan: String) {
        // An empty list leaves the player and the current source untouched.
        if (daftar.isEmpty()) return
        val pemutar = pemutar(c)
        jenis = "musik"
        asal = keterangan
        pemutar.setMediaItems(
            daftar.map { keItem(it, null) },
            if (acak) daftar.indices.random() else mulai.coerceIn(0, daftar.size - 1),
            C.TIME_UNSET,
        )
        pemutar.shuffleModeEnabled = acak
        pemutar.prepare()
        lanjutkanJikaPerlu()
        pemutar.play()
        sambungLayanan(c)
    }

    // -- Trek subtitle ----------------------------------------------------------

    /** Ganti subtitle yang sedang diputar lewat berkas sidang .srt. */
    fun gantiSubtitle(sub: Uri) {
        val pemutar = p ?: return
        val saat = kini() ?: return
        Posisi.aturSubtitle(saat.uri, sub.toString())
        Posisi.aturPilihanSub(saat.uri, PILIH_SRT)   // impor = memilih; ambil ulang harus tanpa ketuk kedua
        // Replacing the item to attach the new subtitle would restart it. Position and
        // playWhenReady are read first and put back after prepare.
        val posisi = pemutar.currentPosition
        val jalan = pemutar.playWhenReady
        pemutar.setMediaItem(keItem(saat, sub), posisi)
        pemutar.prepare()
        pemutar.playWhenReady = jalan
    }

    /**
     * Trek subtitle yang tersedia bagi lagu ini: teks yang tertanam di wadah
     * berkasnya, plus — bila ada berkas sidang `.srt` — pilihan "teks dari
     * berkas" ([PILIH_SRT]).
     */
    fun trekSub(): List<TrekSub> {
        val pemutar = p ?: return emptyList()
        val daftar = mutableListOf<TrekSub>()
        var nomor = 0
        pemutar.currentTracks.groups.forEach { grup ->
            if (grup.type != C.TRACK_TYPE_TEXT) return@forEach
            for (i in 0 until grup.length) {
                // Unsupported tracks are left out, so they cannot be picked or overridden.
                if (!grup.isTrackSupported(i)) continue
                val format = grup.getTrackFormat(i)
                // Subtitle dari berkas SRT kita sendiri tidak dihitung sebagai trek
                // tanam; ia jadi pilihan "Teks dari berkas".
                val kunci = if (format.id?.endsWith(ID_SRT) == true) PILIH_SRT else
                    "tanam:" + (format.id ?: "${format.language}|${format.label}|$nomor")
                daftar += TrekSub(kunci, format, grup, i)
                nomor++
            }
        }
        return daftar
    }

    /** Simpan pilihan permanen untuk lagu ini; dipakai kembali pada buka ulang. */
    fun pilihSub(t: TrekSub?) {
        val saat = kini() ?: return
        // No track chosen is saved as PILIH_MATI, which disables text entirely.
        Posisi.aturPilihanSub(saat.uri, t?.kunci ?: PILIH_MATI)
        terapkanPilihanSub()
    }

    /** Paksa kembali pilihan permanen lagu yang sedang tampil. */
    fun terapkanPilihanSub() {
        val pemutar = p ?: return
        val saat = kini() ?: return
        val pilihan = Posisi.pilihanSub(saat.uri) ?: return
        // Old text overrides are cleared first, so at most one text override stays after this.
        val parameter = pemutar.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT)
        if (pilihan == PILIH_MATI) {
            parameter.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            val t = trekSub().find { it.kunci == pilihan } ?: return  // trek hilang — jangan rusakkan pemilihan lain
            parameter.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(t.grup.mediaTrackGroup, t.i))
        }
        // Hanya pasang parameter bila ada yang berubah, agar onTracksChanged tak berulang.
        val baru = parameter.build()
        if (baru != pemutar.trackSelectionParameters) pemutar.trackSelectionParameters = baru
    }

    data class TrekSub(
        /** `"srt"` = teks berkas; `"tanam:$id"` = subtitle yang sudah tertanam di file. */
        val kunci: String,
        val format: Format,
        /** Grupnya di Tracks — perlu dimiliki agar bisa di-override saat memilih. */
        val grup: Tracks.Group,
        val i: Int,
    ) {
        val dariBerkas get() = kunci == PILIH_SRT
        /**
         * Reads the selection from the Tracks snapshot this entry was built from.
         */
        val terpilih get() = grup.isTrackSelected(i)
    }

    private fun keItem(m: Media, sub: Uri?): MediaItem {
        val meta = MediaMetadata.Builder()
            .setTitle(m.judul).setArtist(m.penyanyi.ifBlank { null })
            .setAlbumTitle(m.album.ifBlank { null })
            .setArtworkUri(m.sampul?.let(Uri::parse))
            .setExtras(Bundle().apply {
                putBoolean("video", m.video)
                putLong("durasi", m.durasi)
                putString("folder", m.folder)
            }).build()
        // mediaId is the uri, so positions and subtitle choices are keyed by uri. dariItem reads
        // the uri back from mediaId.
        val b = MediaItem.Builder().setUri(m.uri).setMediaId(m.uri).setMediaMetadata(meta)
        if (sub != null) b.setSubtitleConfigurations(
            listOf(
                MediaItem.SubtitleConfiguration.Builder(sub)
                    .setId(ID_SRT).setMimeType(MimeTypes.APPLICATION_SUBRIP)
                    .setLanguage("id").setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build()
            )
        )
        return b.build()
    }

    /**
     * Rebuilds Media from what keItem stored. Missing values become "", 0 or false.
     */
    private fun dariItem(item: MediaItem): Media {
        val m = item.mediaMetadata
        return Media(
            uri = item.mediaId,
            judul = m.title?.toString() ?: "",
            penyanyi = m.artist?.toString() ?: "",
            album = m.albumTitle?.toString() ?: "",
            folder = m.extras?.getString("folder") ?: "",
            durasi = m.extras?.getLong("durasi") ?: 0,
            video = m.extras?.getBoolean("video") ?: false,
            sampul = m.artworkUri?.toString(),
        )
    }

    /** Baca posisi tersimpan & lompat ke sana bila cukup jauh dari awal. */
    internal fun lanjutkanJikaPerlu() {
        val pemutar = p ?: return
        val saat = kini() ?: return
        val (posisi, durasi) = Posisi.baca(saat.uri)
        // Bila durasi tersimpan belum ada, pakai durasi dari metadata lagu.
        dilanjutkanDari = Posisi.mulaiDari(posisi, durasi.takeIf { it > 0 } ?: saat.durasi, saat.video)
        // Seeks only when Posisi.mulaiDari returns a position past 0.
        if (dilanjutkanDari > 0) pemutar.seekTo(dilanjutkanDari)
    }

    /** Catat posisi sekarang (dipanggil saat jeda dan berkala selama memutar). */
    fun simpanPosisi() {
        val pemutar = p ?: return
        val saat = kini() ?: return
        val durasi = pemutar.duration.takeIf { it > 0 } ?: saat.durasi
        // A position of 0 is never written, so a fresh start doesn't overwrite a saved position.
        if (pemutar.currentPosition > 0) Posisi.tulis(saat.uri, pemutar.currentPosition, durasi)
    }

    /** Waktu tidur: menit (0 = mati, -1 = akhir lagu ini). */
    fun aturTidur(menit: Int) {
        val pemutar = p ?: return
        // Restores full volume in case an earlier timer was mid-fade.
        pemutar.volume = 1f
        // Minutes become a wall-clock deadline, e.g. 30 gives now + 1_800_000 ms. The Long
        // multiplier keeps large minute values from overflowing Int.
        tidurSampai = if (menit > 0) System.currentTimeMillis() + menit * 60_000L else 0
        tidurSesudahLagu = menit == -1
        // Hentikan di akhir item yang sedang jalan.
        pemutar.setPauseAtEndOfMediaItems(tidurSesudahLagu)
        utama.removeCallbacks(detak)
        utama.post(detak)
    }

    fun teksTidur(): String? = when {
        tidurSesudahLagu -> "sesudah ini"
        // Whole minutes left plus one. For example, 150_000 ms left gives 2 + 1 = 3 mnt. Once time
        // is up the value never drops below 1.
        tidurSampai > 0 -> "${((tidurSampai - System.currentTimeMillis()) / 60_000 + 1).coerceAtLeast(1)} mnt"
        else -> null
    }
}
