/*
 * Full-screen music screen that drives the shared ExoPlayer from Putar and shows title, artwork,
 * progress, shuffle/repeat state, a sleep timer and a synced lyrics panel. onCreate binds views
 * and click handlers, then turns an incoming file Uri into a one-song queue; onStart attaches the
 * player listener and starts a 250 ms tick that updates time, seek bar and the current lyric line,
 * and onStop removes both. Lyrics are resolved on a worker thread in the order saved, embedded
 * tag, neighbouring .lrc file, then LRCLIB, and the result is applied only if the same song is
 * still current. The tick, the adapter and the loader all share the lyric state held in lirik,
 * barisTerakhir and lirikUntuk.
 */
package com.sollanix.selancar

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.id3.BinaryFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Pemutar musik layar-penuh: sampul, navigasi, main/jeda, acak, ulang,
 * berhenti otomatis, antrean, dan lirik (tersimpan di HP, tertanam di berkas
 * lagu, berkas .lrc di folder sama, lalu LRCLIB). Mengendalikan pemutar bersama
 * (Putar.pemutar).
 */
class SedangDiputar : AppCompatActivity() {

    /**
     * Assigned first in onCreate, before the video redirect, so it is set even when the views
     * never are.
     */
    private lateinit var pl: ExoPlayer
    private lateinit var sampul: ImageView
    private lateinit var judul: TextView
    private lateinit var penyanyi: TextView
    private lateinit var asal: TextView
    private lateinit var lirikKecil: TextView
    private lateinit var garis: SeekBar
    private lateinit var kini: TextView
    private lateinit var total: TextView
    private lateinit var main: ImageButton
    private lateinit var tidur: TextView
    private lateinit var panelLirik: View
    private lateinit var daftarLirik: RecyclerView
    private lateinit var sumberLirik: TextView
    private val adaptorLirik = AdaptorLirik()

    /**
     * True while the user drags the seek bar; the tick then stops writing time and progress so the
     * thumb is not pulled back under the finger.
     */
    private var menggeser = false

    // Lirik aktif (bisa ditukar lewat Pilih berkas .lrc)
    private var lirik: List<BarisLirik> = emptyList()
    /**
     * Index of the lyric line last drawn; pasangLirik resets it to -2 so the next gerakkanLirik
     * cannot match a stale index and skip redrawing.
     */
    private var barisTerakhir = -2

    /**
     * Set at the start of muatLirik; segarkan treats a current uri different from this as a song
     * change, and the menu's search-again option nulls it to force a reload.
     */
    private var lirikUntuk: String? = null // uri lagu pemilik lirik yang dimuat
    /**
     * Filled from the current tracks in onStart and onTracksChanged, and read by muatLirik as the
     * second lyric source.
     */
    private var lirikTertanam: String? = null

    // Pencarian lirik yang sedang berjalan
    private val mencari = HashSet<String>()

    /**
     * The redirect check runs before setContentView, so a redirected instance never inflates
     * views; onStart and onStop guard on that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pl = Putar.pemutar(this)

        // Yang diputar video → pindah ke pemutar video
        if (alihkanVideo(intent)) return

        setContentView(R.layout.sedang_diputar)
        Musik.sisipkanInset(findViewById(R.id.akarPutar))

        sampul = findViewById(R.id.sSampul)
        judul = findViewById(R.id.sJudul)
        penyanyi = findViewById(R.id.sPenyanyi)
        asal = findViewById(R.id.sAsal)
        lirikKecil = findViewById(R.id.sLirikKecil)
        garis = findViewById(R.id.sGaris)
        kini = findViewById(R.id.sKini)
        total = findViewById(R.id.sTotal)
        main = findViewById(R.id.sMain)
        tidur = findViewById(R.id.sTombolTidur)
        panelLirik = findViewById(R.id.sPanelLirik)
        daftarLirik = findViewById(R.id.sDaftarLirik)
        sumberLirik = findViewById(R.id.sSumberLirik)

        daftarLirik.layoutManager = LinearLayoutManager(this)
        daftarLirik.adapter = adaptorLirik

        findViewById<View>(R.id.sTurun).setOnClickListener { finish() }
        findViewById<View>(R.id.sMenu).setOnClickListener { menu(it) }

        // In the ended state play() alone would stay at the end, so the first item is rewound to
        // position 0 first and the button restarts the queue.
        main.setOnClickListener {
            if (pl.isPlaying) pl.pause() else {
                if (pl.playbackState == Player.STATE_ENDED) pl.seekTo(0, 0)
                pl.play()
            }
        }
        findViewById<View>(R.id.sSebelum).setOnClickListener { pl.seekToPrevious() }
        findViewById<View>(R.id.sBerikut).setOnClickListener { pl.seekToNext() }

        // Acak: hidupkan/matikan urutan acak antrean
        findViewById<View>(R.id.sAcak).setOnClickListener {
            pl.shuffleModeEnabled = !pl.shuffleModeEnabled
        }
        // Ulang: urutan → semua → satu lagu → urutan
        findViewById<View>(R.id.sUlang).setOnClickListener {
            pl.repeatMode = when (pl.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
        }

        lirikKecil.setOnClickListener { bukaLirik() }
        findViewById<View>(R.id.sTombolLirik).setOnClickListener { bukaLirik() }
        findViewById<View>(R.id.sTutupLirik).setOnClickListener { panelLirik.visibility = View.GONE }
        findViewById<View>(R.id.sTombolAntrean).setOnClickListener { antrean() }
        tidur.setOnClickListener { waktuTidur() }

        // Progress is treated as thousandths of the duration: with a 200000 ms song, progress 250
        // maps to 50000 ms. While dragging only the time label changes; the real seek happens
        // once, on release.
        garis.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, dariOrang: Boolean) {
                // Only user moves update the label, and only once the player reports a positive
                // duration.
                if (dariOrang && pl.duration > 0) kini.text = teksWaktu(pl.duration * p / 1000)
            }
            override fun onStartTrackingTouch(s: SeekBar) { menggeser = true }
            override fun onStopTrackingTouch(s: SeekBar) {
                menggeser = false
                if (pl.duration > 0) pl.seekTo(pl.duration * s.progress / 1000)
            }
        })

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Lirik terbuka: kembali menutup lirik saja, bukan layar.
                if (panelLirik.visibility == View.VISIBLE) panelLirik.visibility = View.GONE
                else finish()
            }
        })

        bukaBerkas(intent)
    }

    /**
     * A new intent reaching the existing screen goes through the same redirect check and file
     * opening as onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (alihkanVideo(intent)) return
        bukaBerkas(intent)
    }

    /** Yang sedang diputar ternyata video → serahkan ke pemutar video. */
    private fun alihkanVideo(i: Intent): Boolean {
        // Redirects only when the intent carries no file and the shared player's current item is a
        // video; an intent with data is always handled here as audio.
        if (i.data == null && Putar.jenis == "video" && Putar.kini() != null) {
            startActivity(Intent(this, PemutarVideo::class.java))
            finish()
            return true
        }
        return false
    }

    /**
     * Berkas yang dibuka lewat Intent: jadikan antrean satu lagu dan mainkan.
     */
    private fun bukaBerkas(i: Intent) {
        // Without data nothing is queued and the screen just shows what is playing; the same uri
        // as the current item is ignored so playback is not restarted.
        val u = i.data ?: return
        if (u.toString() == Putar.kini()?.uri) return

        // Fallback title from the path, e.g. a segment "primary:Music/lagu.mp3" becomes "lagu";
        // "Suara" when the uri has no path segment.
        var judulLagu = u.lastPathSegment?.substringAfterLast('/')?.substringBeforeLast('.') ?: "Suara"
        var penyanyiLagu = ""
        var durasi = 0L
        // Baca judul/penyanyi dari metadata bila ada (abaikan kalau provider menolak)
        runCatching {
            contentResolver.query(u, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    // A "title" column wins, otherwise the display name minus its extension;
                    // "<unknown>" artists become empty, and the duration stays 0 without a column.
                    // runCatching keeps these defaults if the provider throws.
                    val t = c.getColumnIndex("title").let { if (it >= 0) c.getString(it) else null }
                    if (t != null) judulLagu = t
                    else c.getColumnIndex(OpenableColumns.DISPLAY_NAME).let { if (it >= 0) c.getString(it)?.let { n -> judulLagu = n.substringBeforeLast('.') } }
                    c.getColumnIndex("artist").let { if (it >= 0) penyanyiLagu = c.getString(it)?.takeIf { p -> p != "<unknown>" }.orEmpty() }
                    c.getColumnIndex("duration").let { if (it >= 0) durasi = c.getLong(it) }
                }
            }
        }

        val berkas = Media(
            uri = u.toString(),
            judul = judulLagu,
            penyanyi = penyanyiLagu,
            durasi = durasi
        )
        // The file becomes a one-item list started at index 0, labelled with the "asal" extra or
        // "Berkas".
        Putar.putarDaftar(this, listOf(berkas), 0, false, i.getStringExtra("asal") ?: "Berkas")
    }

    /**
     * The embedded lyrics are read before segarkan, because segarkan may call muatLirik, which
     * takes its snapshot of lirikTertanam. detak.run() then starts a loop that reposts itself.
     */
    override fun onStart() {
        super.onStart()
        // onCreate berhenti lebih awal (dialihkan ke video): tak ada tampilan.
        if (!::sampul.isInitialized) return
        pl.addListener(dengar)
        lirikTertanam = cariLirikTertanam(pl.currentTracks)
        segarkan()
        pasangSampul(pl.mediaMetadata)
        detak.run()
    }

    /**
     * The tick is posted on garis, so its callbacks are removed there; both steps are skipped when
     * onCreate redirected and no views exist.
     */
    override fun onStop() {
        if (::sampul.isInitialized) {
            pl.removeListener(dengar)
            garis.removeCallbacks(detak)
        }
        super.onStop()
    }

    private val dengar = object : Player.Listener {
        // Any event batch refreshes the whole header, play button, mode icons and timer text.
        override fun onEvents(p: Player, e: Player.Events) = segarkan()
        override fun onMediaMetadataChanged(md: MediaMetadata) = pasangSampul(md)
        override fun onTracksChanged(t: Tracks) {
            lirikTertanam = cariLirikTertanam(t)
            // Tag bisa terbaca setelah lagu mulai: cari lagi kalau lirik masih kosong.
            if (lirik.isEmpty()) muatLirik()
        }
    }

    /**
     * Runs every 250 ms while started. Progress example: position 30000 ms of 120000 ms gives
     * 30000*1000/120000 = 250.
     */
    private val detak = object : Runnable {
        override fun run() {
            val dur = pl.duration
            if (!menggeser) {
                kini.text = teksWaktu(pl.currentPosition)
                // A non-positive duration means the length is not known yet, so a placeholder is
                // shown and the bar stays at 0.
                total.text = if (dur > 0) teksWaktu(dur) else "–:–"
                garis.progress = if (dur > 0) (pl.currentPosition * 1000 / dur).toInt() else 0
            }
            gerakkanLirik()
            // Hitung mundur tidur berjalan di layar
            Putar.teksTidur()?.let { tidur.text = it }
            garis.postDelayed(this, 250)
        }
    }

    // ---------- tampilan ----------

    private fun segarkan() {
        // The subtitle joins artist and folder name with " · ", dropping blank parts, so it may
        // show one part, both, or nothing.
        val m = Putar.kini()
        judul.text = m?.judul ?: "Tak ada yang diputar"
        penyanyi.text = listOfNotNull(
            m?.penyanyi?.takeIf { it.isNotBlank() },
            // Nama folder tempat lagu tersimpan
            m?.folder?.takeIf { it.isNotBlank() }?.let(PustakaMusik::namaFolder)
        ).joinToString(" · ")
        asal.text = if (Putar.asal.isNotBlank()) "Dari: ${Putar.asal}" else ""
        main.setImageResource(if (pl.isPlaying) R.drawable.ik_jeda else R.drawable.ik_main)

        // Acak & ulang: warnai bila aktif
        warnai(findViewById(R.id.sAcakIkon), pl.shuffleModeEnabled)
        warnai(findViewById(R.id.sUlangIkon), pl.repeatMode != Player.REPEAT_MODE_OFF)
        findViewById<View>(R.id.sUlangSatu).visibility =
            if (pl.repeatMode == Player.REPEAT_MODE_ONE) View.VISIBLE else View.GONE

        // Indikator tidur
        val tm = Putar.teksTidur()
        tidur.text = tm ?: "Waktu tidur"
        tidur.setTextColor(getColor(if (tm != null) R.color.ombak else R.color.redup))
        // Index 1 of the relative compound drawables is the top icon, tinted to match the text
        // colour.
        tidur.compoundDrawablesRelative[1]?.setTint(getColor(if (tm != null) R.color.ombak else R.color.redup))

        // Lagu berganti → muat ulang lirik
        if (m != null && m.uri != lirikUntuk) muatLirik()
    }

    private fun warnai(v: ImageView, nyala: Boolean) =
        v.setColorFilter(getColor(if (nyala) R.color.ombak else R.color.redup))

    /**
     * Artwork bytes carried in the metadata are used first; if they are absent or fail to decode,
     * the cover is loaded from the current song's uri, or the empty cover is shown when nothing is
     * playing.
     */
    private fun pasangSampul(md: MediaMetadata) {
        val b = md.artworkData
        if (b != null) { BitmapFactory.decodeByteArray(b, 0, b.size)?.let { sampul.setImageBitmap(it) ; return } }
        val m = Putar.kini()
        if (m != null) Sampul.pasang(this, sampul, m.uri, 600)
        else sampul.setImageResource(R.drawable.sampul_kosong)
    }

    // ---------- LIRIK: tersimpan → tertanam → .lrc di folder → LRCLIB ----------

    /** Cari lirik tertanam (USLT / ©lyr) di metadata trek. */
    private fun cariLirikTertanam(t: Tracks): String? {
        // Scans every format of every track group and returns the first hit: binary USLT frames go
        // through Lirik.dariUslt, text frames give their first non-blank value; null when none is
        // found.
        for (g in t.groups) for (i in 0 until g.length) {
            val md = g.getTrackFormat(i).metadata ?: continue
            for (k in 0 until md.length()) {
                val e = md[k]
                if (e is BinaryFrame && e.id == "USLT") {
                    Lirik.dariUslt(e.data)?.let { return it }
                } else if (e is TextInformationFrame && (e.id == "USLT" || e.id == "©lyr")) {
                    e.values.firstOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * When the key was already in mencari the call returns early. The worker thread returns saved
     * lyrics if present, then embedded text, then a .lrc beside the song. An empty saved value
     * ends the search as not found without contacting LRCLIB. With no tracks yet it stays
     * "mencari…" so onTracksChanged can retry. Otherwise it queries LRCLIB with the stored
     * duration or, if that is 0, the player's.
     */
    private fun muatLirik() {
        val m = Putar.kini() ?: return
        // Lagu berganti → kosongkan dulu sambil mencari
        if (lirikUntuk != m.uri) {
            lirikUntuk = m.uri
            pasangLirik(emptyList(), "mencari…")
        }
        val app = applicationContext
        val tertanam = lirikTertanam
        val adaJalur = !pl.currentTracks.isEmpty
        // The player may only be read on the main thread.
        val durPemutar = pl.duration
        // Satu pencarian sekaligus per lagu, keadaan jalur, dan ada tidaknya lirik tertanam
        val kunci = m.uri + adaJalur + (tertanam != null)
        if (!mencari.add(kunci)) return
        Thread {
            val tersimpan = Lirik.simpanan(app, m.uri)
            val (teks, sumber) = when {
                !tersimpan.isNullOrEmpty() -> tersimpan to "tersimpan di HP"
                tertanam != null -> tertanam to "tertanam di berkas lagu"
                else -> Lirik.lrcDekat(app, Uri.parse(m.uri))?.let { it to "berkas .lrc di folder lagu" }
                    ?: when {
                        tersimpan == "" -> null to "tidak ditemukan"
                        !adaJalur -> null to "mencari…"
                        else -> {
                            val durMs = if (m.durasi > 0) m.durasi else durPemutar
                            val hasil = Lirik.lrclib(m, durMs)
                            Lirik.simpan(app, m.uri, hasil)
                            hasil to (if (hasil != null) "LRCLIB (±3 KB, disimpan)" else "tidak ditemukan")
                        }
                    }
            }
            // Embedded and neighbouring-file lyrics are saved so the next load takes the first
            // branch; LRCLIB results were already saved inside their branch, and saved lyrics need
            // no rewrite.
            if (teks != null && sumber != "tersimpan di HP" && !sumber.startsWith("LRCLIB")) {
                Lirik.simpan(app, m.uri, teks)
            }
            // Besides the song check, a null result is applied only while nothing is shown, so a
            // failed search cannot wipe lyrics already displayed, for example ones picked from a
            // file meanwhile.
            runOnUiThread {
                mencari.remove(kunci)
                // Hasil lagu lama tak boleh menimpa lagu sekarang
                if (lirikUntuk == m.uri && (teks != null || lirik.isEmpty())) pasangLirik(
                    teks?.let { Lirik.urai(it) } ?: emptyList(), sumber
                )
            }
        }.start()
    }

    /**
     * A negative ms on the first line marks lyrics without timestamps; the source note then says
     * they do not follow playback.
     */
    private fun pasangLirik(d: List<BarisLirik>, sumber: String) {
        lirik = d
        barisTerakhir = -2
        adaptorLirik.segarkan()
        sumberLirik.text = when {
            d.isEmpty() && sumber == "mencari…" -> "Mencari lirik…"
            d.isEmpty() -> "Lirik tidak ditemukan. Taruh berkas .lrc bernama sama di folder lagu, atau pilih lewat menu ⋮."
            else -> "Lirik: $sumber" + if (d.first().ms < 0) " · tanpa waktu (tidak ikut berjalan)" else ""
        }
        // While searching the small line is blank; after a failed search it says no lyrics were
        // found.
        if (d.isEmpty()) lirikKecil.text = if (sumber == "mencari…") "" else "Lirik tidak ditemukan"
        gerakkanLirik()
    }

    /**
     * Looks 300 ms ahead so a line lights up slightly before it is sung, and returns early when
     * the index is unchanged, so the text and the list refresh only on line changes.
     */
    private fun gerakkanLirik() {
        if (lirik.isEmpty()) return
        // Baris kini, dimajukan 300 ms
        val idx = Lirik.barisKini(lirik, pl.currentPosition + 300)
        if (idx == barisTerakhir) return
        barisTerakhir = idx

        // Baris kecil: baris sebelumnya + baris kini (disorot); lirik tanpa waktu:
        // dua baris pertama
        lirikKecil.text = SpannableStringBuilder().apply {
            val tanpaWaktu = lirik.first().ms < 0
            if (tanpaWaktu) append(lirik.take(2).joinToString("\n") { it.teks })
            else {
                lirik.getOrNull(idx - 1)?.let { append(it.teks).append("\n") }
                val a = length
                append(lirik.getOrNull(idx)?.teks ?: "♪  ${lirik.first().teks}")
                setSpan(ForegroundColorSpan(getColor(R.color.buih)), a, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        adaptorLirik.segarkan()
        // The panel is only scrolled while visible and once playback has reached a timed line.
        if (panelLirik.visibility == View.VISIBLE && idx >= 0) gulirKe(idx)
    }

    private fun gulirKe(i: Int) {
        val manajer = daftarLirik.layoutManager as LinearLayoutManager
        val pelan = object : LinearSmoothScroller(this) {
            // Aligns the row's centre with a point one third down the list: for a list spanning
            // 0–900 and a row at 100–200 this gives 300 - 150 = 150 pixels of travel.
            override fun calculateDtToFit(ps: Int, pe: Int, bs: Int, be: Int, mulai: Int) =
                (bs + (be - bs) / 3) - (ps + (pe - ps) / 2)   // taruh baris di sepertiga atas
        }
        pelan.targetPosition = i
        manajer.startSmoothScroll(pelan)
    }

    /**
     * Opening jumps without animation to the current line (without the 300 ms lead), placed a
     * quarter of the list height from the top.
     */
    private fun bukaLirik() {
        panelLirik.visibility = View.VISIBLE
        Lirik.barisKini(lirik, pl.currentPosition).takeIf { it >= 0 }?.let {
            (daftarLirik.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(it, daftarLirik.height / 4)
        }
    }

    /** Lihat/lompat antrean lagu berikut (menghormati acak). */
    private fun antrean() {
        // The timeline is walked with repeat off so the walk stops at the last item instead of
        // looping, and the size cap bounds it too; with shuffle on, the order is the shuffle
        // order. A tapped row maps back through urutan to the real media index.
        val jumlah = pl.mediaItemCount
        if (jumlah == 0) return
        // Urutan putar sesuai pemutar (mengikuti mode acak)
        val urutan = ArrayList<Int>()
        var i = pl.currentTimeline.getFirstWindowIndex(pl.shuffleModeEnabled)
        while (i != C.INDEX_UNSET && urutan.size < jumlah) {
            urutan.add(i)
            i = pl.currentTimeline.getNextWindowIndex(i, Player.REPEAT_MODE_OFF, pl.shuffleModeEnabled)
        }
        val baris = urutan.map { idx ->
            val md = pl.getMediaItemAt(idx).mediaMetadata
            val tanda = if (idx == pl.currentMediaItemIndex) "▶  " else ""
            tanda + (md.title ?: "?") + (md.artist?.let { " — $it" } ?: "")
        }
        val dialog = AlertDialog.Builder(this, R.style.Dialog)
            .setTitle("Antrean · $jumlah lagu" + if (pl.shuffleModeEnabled) " (acak)" else "")
            .setItems(baris.toTypedArray()) { _, x ->
                pl.seekTo(urutan[x], 0)
                pl.play()
            }
            .setPositiveButton("Tutup", null)
            .show()
        // Gulir ke lagu yang sedang main
        val y = urutan.indexOf(pl.currentMediaItemIndex)
        // Shows the current song with up to two rows above it; if it is not found, indexOf gives
        // -1 and the selection is clamped to 0.
        dialog.listView.setSelection((y - 2).coerceAtLeast(0))
    }

    /**
     * Options pass minutes to Putar.aturTidur, 0 meaning off and -1 meaning after the current
     * song.
     */
    private fun waktuTidur() {
        val pilihan = listOf(
            "Mati" to 0, "15 menit" to 15, "30 menit" to 30,
            "60 menit" to 60, "Sesudah lagu ini selesai" to -1
        )
        // An active timed countdown matches no option, so -1 leaves every item unchecked.
        val terpilih = when {
            Putar.tidurSesudahLagu -> 4
            Putar.tidurSampai <= 0L -> 0
            else -> -1
        }
        AlertDialog.Builder(this, R.style.Dialog)
            .setTitle("Berhenti otomatis")
            .setSingleChoiceItems(pilihan.map { it.first }.toTypedArray(), terpilih) { d, x ->
                Putar.aturTidur(pilihan[x].second)
                // segarkan redraws the timer text and colour right away instead of waiting for a
                // player event.
                segarkan()
                d.dismiss()
            }
            .setMessage(null)
            .setNegativeButton("Tutup", null)
            .show()
    }

    private fun menu(jangkar: View) {
        PopupMenu(this, jangkar).apply {
            menu.add(0, 1, 0, "Semua musik di HP")
            menu.add(0, 2, 1, "Pilih berkas lirik (.lrc)…")
            menu.add(0, 3, 2, "Cari lirik lagi")
            setOnMenuItemClickListener {
                when (it.itemId) {
                    1 -> startActivity(Intent(this@SedangDiputar, Musik::class.java))
                    2 -> pilihLrc.launch(arrayOf("*/*"))
                    // Search again forgets the saved lyric and clears lirikUntuk, so muatLirik
                    // empties the panel and starts the chain from the top.
                    3 -> Putar.kini()?.let { m -> Lirik.lupakan(this@SedangDiputar, m.uri); lirikUntuk = null; muatLirik() }
                }
                true
            }
            show()
        }
    }

    /**
     * Pilih berkas .lrc sendiri: disimpan untuk lagu ini lalu dipakai.
     */
    private val pilihLrc = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { u ->
        val lagu = Putar.kini() ?: return@registerForActivityResult
        if (u == null) return@registerForActivityResult
        // The whole file is read and decoded as UTF-8; any failure, a null stream or blank text
        // leaves the current lyrics untouched.
        val teks = runCatching { contentResolver.openInputStream(u)?.use { it.readBytes().decodeToString() } }.getOrNull()
            ?: return@registerForActivityResult
        if (teks.isBlank()) return@registerForActivityResult
        Lirik.simpan(this, lagu.uri, teks)
        pasangLirik(Lirik.urai(teks), "berkas pilihan Anda")
    }

    // ---------- daftar lirik di panel ----------

    inner class AdaptorLirik : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Every refresh rebinds all rows, and each bind recomputes the current line, so every
         * row's colour follows playback.
         */
        fun segarkan() = notifyDataSetChanged()
        override fun getItemCount() = lirik.size
        override fun onCreateViewHolder(p: ViewGroup, j: Int): RecyclerView.ViewHolder {
            val tv = TextView(p.context).apply {
                textSize = 23f; setTypeface(typeface, Typeface.BOLD)
                // 16 dp of bottom spacing converted to pixels with the screen density.
                setPadding(0, 0, 0, (16 * resources.displayMetrics.density).toInt())
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                gravity = Gravity.START
            }
            return object : RecyclerView.ViewHolder(tv) {}
        }
        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
            val b = lirik[i]
            val kini = Lirik.barisKini(lirik, pl.currentPosition + 300)
            val tv = h.itemView as TextView
            tv.text = if (b.teks.isBlank()) "♪" else b.teks
            // Untimed lyrics and the current line are highlighted; earlier lines use the pale tint
            // at alpha 0x80 and upcoming lines the same tint at the fainter 0x52.
            tv.setTextColor(when {
                b.ms < 0 -> getColor(R.color.buih)
                i == kini -> getColor(R.color.buih)
                i < kini -> 0x80E8F4F8.toInt()
                else -> 0x52E8F4F8
            })
            // Only timed lines seek when tapped; untimed ones ignore taps.
            tv.setOnClickListener { if (b.ms >= 0) pl.seekTo(b.ms) }  // ketuk baris → lompat ke sana
        }
    }

}
