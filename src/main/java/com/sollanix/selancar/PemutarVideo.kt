/*
 * Runs full-screen video playback on a shared ExoPlayer taken from Putar, wiring the buttons, a
 * seek bar and touch gestures on the video area to it. bukaDari starts a new item only when the
 * intent's URI differs from the current one, then rebinds the view and refreshes every control.
 * onStart and onStop attach and detach the view, start and stop a 500 ms progress ticker, and
 * decide whether playback pauses. While playing, the controls fade three seconds after the last
 * interaction; while paused they stay up, and a lock flag blocks both controls and gestures.
 * Subtitles found near the video are looked up on a background thread and applied on the UI thread
 * only if the same video is still current.
 */
package com.sollanix.selancar

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.Settings
import android.media.AudioManager
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.util.Locale
import kotlin.math.abs

/**
 * Pemutar video layar penuh.
 * Gestur: ketuk ganda kiri/kanan = mundur/maju 10 dtk, tengah = putar/jeda;
 * geser mendatar = lompat; geser tegak = terang & suara.
 */
class PemutarVideo : AppCompatActivity() {

    /**
     * The player instance comes from Putar.pemutar rather than being built here. The listener is
     * added in onCreate and removed in onDestroy.
     */
    private lateinit var pl: ExoPlayer
    private lateinit var gambar: PlayerView
    private lateinit var kendali: View
    private lateinit var main: ImageButton
    private lateinit var garis: SeekBar
    private lateinit var waktu: TextView
    private lateinit var judul: TextView
    private lateinit var cepat: TextView
    private lateinit var latar: TextView
    private lateinit var lanjut: View
    private lateinit var infoGeser: TextView
    private lateinit var penunjuk: View
    private lateinit var penunjukIsi: ProgressBar
    private lateinit var penunjukIkon: ImageView
    private lateinit var bukaKunci: View

    /**
     * True while the user drags the seek bar. detak then stops overwriting the bar and time, and
     * sembunyi will not hide the controls.
     */
    private var menggeserGaris = false
    /**
     * When true, tampilKendali returns early, single taps only reveal the unlock button, and
     * double taps and scrolls are ignored.
     */
    private var terkunci = false
    private val audio by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * result API requires.
     */
    private val pilihSrt = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Persisting can throw when the provider offers no persistable grant; the failure is
            // swallowed and the subtitle is still applied for this session.
            runCatching {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            Putar.gantiSubtitle(uri)
        }
    }

    /** Video di folder SAF yang belum diizinkan: izinkan sekali lewat tombol ini. */
    private val izinFolder = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // Same as for the .srt picker: a failed persist is ignored and the automatic search is
        // forced anyway.
        runCatching {
            contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        // folder sudah diizinkan baca: pasang ulang subtitle otomatis
        pasangSubOtomatis(paksa = true)
    }

    /**
     * Keeps the orientation, play button, title and error text in step with the player's events.
     */
    private val dengar = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) = aturArah(videoSize)
        override fun onPlaybackStateChanged(playbackState: Int) = perbaruiTombol()
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            perbaruiTombol()
            // Selama diputar, kendali senyap sendiri. Jeda/berhenti: selalu
            // muncul, tanpa jadwal.
            if (isPlaying) jadwalSembunyi() else tampilKendali(bertahan = true)
        }
        // Refreshes the title from Putar's current item whenever the playlist moves on.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            judul.text = Putar.kini()?.judul.orEmpty()
        }
        override fun onPlayerError(error: PlaybackException) {
            // The first matching case wins: a SecurityException anywhere in the cause chain, then
            // a missing file, then the two decoder codes, and otherwise a generic message with the
            // error code name.
            val msg = when {
                generateSequence<Throwable>(error) { it.cause }
                    .any { it is SecurityException } ->
                    "Selancar tak diizinkan membaca berkas ini. Buka lewat app Berkas → \"Buka dengan\" → Selancar."
                error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
                    "Berkas video sudah tidak ada (dihapus / dipindah)."
                error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                    error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                    "Format video ini tak didukung HP (${error.errorCodeName})."
                else -> "Tak bisa memutar: ${error.errorCodeName}"
            }
            // Cancels any pending hide so the error text stays on screen instead of vanishing
            // after a flash delay.
            infoGeser.removeCallbacks(sembunyiInfo)
            infoGeser.textSize = 15f
            infoGeser.text = msg
            infoGeser.visibility = View.VISIBLE
            tampilKendali(bertahan = true)
        }
    }

    /**
     * Reposts itself on kendali every 500 ms. onStart runs it directly to start the loop, and
     * onStop removes it to stop the loop.
     */
    private val detak = object : Runnable {
        override fun run() {
            if (!menggeserGaris) {
                val total = pl.duration
                waktu.text = "${teksWaktu(pl.currentPosition)} / ${if (total > 0) teksWaktu(total) else ""}"
                // The bar is scaled to 0..1000. For example, position 30 000 of 120 000 ms gives
                // 250. An unknown duration is not positive, so the bar shows 0.
                garis.progress = if (total > 0) (pl.currentPosition * 1000 / total).toInt() else 0
                garis.secondaryProgress = if (total > 0) (pl.bufferedPosition * 1000 / total).toInt() else 0
            }
            kendali.postDelayed(this, 500)
        }
    }

    /**
     * Hides only if still playing and not dragging, fading over 200 ms and then setting GONE.
     * tampilKendali cancels this animation, so a canceled fade does not run its end action.
     */
    private val sembunyi = Runnable {
        if (pl.isPlaying && !menggeserGaris) {
            kendali.animate().alpha(0f).setDuration(200)
                .withEndAction { kendali.visibility = View.GONE }.start()
        }
    }

    /**
     * Hides both the info text and the side indicator, so posting it on either view clears both.
     */
    private val sembunyiInfo = Runnable {
        infoGeser.visibility = View.GONE
        penunjuk.visibility = View.GONE
    }

    /**
     * Cari subtitle di dekat video lalu pasang otomatis, kecuali subtitle
     * sudah dipasang atau dipilih (atau diminta paksa).
     */
    private fun pasangSubOtomatis(paksa: Boolean = false) {
        // With no current item there is nothing to match against.
        val media = Putar.kini() ?: return
        // subtitle sudah dipasang atau dipilih? selesai
        if (!paksa && (Posisi.subtitle(media.uri) != null ||
                    Posisi.pilihanSub(media.uri) != null)) return
        val app = applicationContext
        // The search runs on a plain background thread, and its result is handed back through
        // runOnUiThread.
        Thread {
            // Only the first match is used. The pair's first value is the display name and its
            // second is the subtitle URI.
            val cocok = SubDekat.cari(app, Uri.parse(media.uri)).firstOrNull()
            runOnUiThread {
                // abaikan kalau video sudah berganti di tengah jalan
                if (Putar.kini()?.uri != media.uri) return@runOnUiThread
                if (cocok != null) {
                    Putar.gantiSubtitle(cocok.second)
                    kilat("Subtitle: ${cocok.first}")
                } else if (paksa) {
                    kilat("")
                }
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pemutar)
        // tampil sampai ke area lubang kamera
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.also {
                it.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // Hides the system bars before the player view is bound.
        layarPenuh()
        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The shared player must be fetched before the listeners and views below use it.
        pl = Putar.pemutar(this)
        gambar = findViewById(R.id.gambarVideo)
        kendali = findViewById(R.id.kendali)
        main = findViewById(R.id.vMain)
        garis = findViewById(R.id.vGaris)
        waktu = findViewById(R.id.vWaktu)
        judul = findViewById(R.id.vJudul)
        cepat = findViewById(R.id.vCepat)
        latar = findViewById(R.id.vLatar)
        lanjut = findViewById(R.id.vLanjut)
        infoGeser = findViewById(R.id.infoGeser)
        penunjuk = findViewById(R.id.penunjuk)
        penunjukIsi = findViewById(R.id.penunjukIsi)
        penunjukIkon = findViewById(R.id.penunjukIkon)
        bukaKunci = findViewById(R.id.vBukaKunci)

        findViewById<View>(R.id.vKembali).setOnClickListener { finish() }
        // After the end, play alone would not restart, so the position is reset to 0 first.
        main.setOnClickListener {
            if (pl.isPlaying) pl.pause() else {
                if (pl.playbackState == Player.STATE_ENDED) pl.seekTo(0)
                pl.play()
            }
            jadwalSembunyi()
        }
        findViewById<View>(R.id.vMundur).setOnClickListener { lompat(-10_000) }
        findViewById<View>(R.id.vMaju).setOnClickListener { lompat(10_000) }
        findViewById<View>(R.id.vSub).setOnClickListener { pilihSubtitle() }
        cepat.setOnClickListener { pilihKecepatan() }
        findViewById<View>(R.id.vKunci).setOnClickListener { kunci(true) }
        bukaKunci.setOnClickListener { kunci(false) }
        // Flips to the opposite orientation of the current one. aturArah can override this on the
        // next video size change.
        findViewById<View>(R.id.vPutarLayar).setOnClickListener {
            requestedOrientation = if (resources.configuration.orientation ==
                android.content.res.Configuration.ORIENTATION_LANDSCAPE
            ) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        // Putar.videoDiLatar is read in onStop to decide whether leaving the screen pauses the
        // video.
        latar.setOnClickListener {
            Putar.videoDiLatar = !Putar.videoDiLatar
            perbaruiLatar()
            jadwalSembunyi()
        }
        // Replaying from the start also hides the resume banner.
        findViewById<View>(R.id.vUlang).setOnClickListener { pl.seekTo(0); lanjut.visibility = View.GONE }

        // Must match the 1000 scale used in detak and in the seek calculations below.
        garis.max = 1000
        garis.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser && pl.duration > 0) {
                    // Only previews the time while dragging. For example, 600 of 1000 on 90 000 ms
                    // shows 54 000 ms. The actual seek waits for the touch to be released.
                    waktu.text = "${teksWaktu(pl.duration * progress / 1000)} / ${teksWaktu(pl.duration)}"
                }
            }
            override fun onStartTrackingTouch(s: SeekBar) { menggeserGaris = true; kendali.removeCallbacks(sembunyi) }
            override fun onStopTrackingTouch(s: SeekBar) {
                menggeserGaris = false
                if (pl.duration > 0) pl.seekTo(pl.duration * s.progress / 1000)
                jadwalSembunyi()
            }
        })

        // Gestures and the listener are in place before bukaDari starts playback, so its first
        // events reach this activity.
        pasangGerakan()
        pl.addListener(dengar)
        bukaDari(intent)
    }

    /**
     * setIntent makes later reads of intent return the new one rather than the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        bukaDari(intent)
    }

    /** Mulai putar video dari intent; kalau sumbernya sama dengan yang sedang jalan,
     *  cukup lanjutkan. */
    private fun bukaDari(i: Intent) {
        // The URIs are compared as strings. The same URI skips restarting and only rebinds and
        // refreshes the screen.
        val uri = i.data
        if (uri != null && uri.toString() != Putar.kini()?.uri) {
            val judulVideo = i.getStringExtra("judul") ?: namaBerkas(uri)
            Putar.putarVideo(this, Media(uri.toString(), judulVideo, "", "", "", 0L, true))
            pasangSubOtomatis()
            // A positive value means playback resumed from a saved position, so a banner is shown
            // for 6 seconds.
            if (Putar.dilanjutkanDari > 0) {
                findViewById<TextView>(R.id.vLanjutTeks).text =
                    "Melanjutkan dari ${teksWaktu(Putar.dilanjutkanDari)}"
                lanjut.visibility = View.VISIBLE
                lanjut.postDelayed({ lanjut.visibility = View.GONE }, 6_000)
            }
        }
        judul.text = Putar.kini()?.judul.orEmpty()
        gambar.player = pl
        // A video already playing gets its orientation at once, without waiting for a size change
        // event.
        if (pl.videoSize.width > 0) aturArah(pl.videoSize)
        perbaruiTombol()
        perbaruiLatar()
        cepat.text = teksCepat(pl.playbackParameters.speed)
        tampilKendali()
    }

    /** Data bebas: ambil nama berkasnya sebagai judul darurat. */
    private fun namaBerkas(u: Uri): String {
        // Asks the provider for a display name and strips the extension. Any exception becomes
        // null.
        val nama = runCatching {
            contentResolver.query(u, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0)?.substringBeforeLast('.') else null }
        }.getOrNull()
        // The fallback takes the last path segment after its last slash, minus the extension. For
        // example, a segment "primary:Movies/film.mp4" gives "film"; with no segment the title is
        // "Video".
        return nama ?: u.lastPathSegment?.substringAfterLast('/')?.substringBeforeLast('.') ?: "Video"
    }

    override fun onStart() {
        super.onStart()
        gambar.player = pl
        // A direct run updates the bar at once and schedules the next tick.
        detak.run()
    }

    override fun onStop() {
        // selama suara-di-latar nyala, video tetap diputar
        if (!Putar.videoDiLatar && Putar.jenis == "video" && !isChangingConfigurations) {
            pl.pause()
        }
        // Detaching the view lets a video that keeps playing continue as audio only.
        gambar.player = null
        kendali.removeCallbacks(detak)
        Putar.simpanPosisi()
        super.onStop()
    }

    override fun onDestroy() {
        // The player is not owned by this activity, so the listener is removed to stop callbacks
        // into a destroyed screen.
        pl.removeListener(dengar)
        super.onDestroy()
    }

    /** Sembunyikan bilah sistem; muncul sementara lewat usapan. */
    private fun layarPenuh() {
        // Lets content draw under the bars; a swipe brings them back only briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val kontroler = WindowCompat.getInsetsController(window, window.decorView)
        kontroler.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        kontroler.hide(WindowInsetsCompat.Type.systemBars())
    }

    /** Otomatis ikuti arah video: video mendatar = layar mendatar, selain itu tegak. */
    private fun aturArah(v: VideoSize) {
        // Nothing is decided until both dimensions are known.
        if (v.width <= 0 || v.height <= 0) return
        // The width is corrected for non-square pixels. For example, 1440×1080 with a ratio of
        // 1.333 is about 1920 wide, so landscape. A square video also goes landscape because of
        // >=.
        val lebar = v.width * v.pixelWidthHeightRatio
        requestedOrientation = if (lebar >= v.height) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    private fun perbaruiTombol() {
        // Buffering with playWhenReady still shows the pause icon, so the button does not flicker
        // during stalls.
        main.setImageResource(
            if (pl.isPlaying || (pl.playWhenReady && pl.playbackState == Player.STATE_BUFFERING))
                R.drawable.ik_jeda else R.drawable.ik_main
        )
    }

    private fun perbaruiLatar() {
        latar.setTextColor(getColor(if (Putar.videoDiLatar) R.color.ombak else R.color.redup))
        latar.compoundDrawablesRelative[0]?.setTint(getColor(if (Putar.videoDiLatar) R.color.ombak else R.color.redup))
        latar.text = if (Putar.videoDiLatar) "Suara di latar: NYALA" else "Suara di latar"
    }

    /**
     * Removing before posting restarts the three-second timer, so repeated calls extend it rather
     * than stack.
     */
    private fun jadwalSembunyi() {
        kendali.removeCallbacks(sembunyi)
        kendali.postDelayed(sembunyi, 3_000)
    }

    private fun tampilKendali(bertahan: Boolean = false) {
        // A locked screen never shows the controls; kunci(false) calls this again after unlocking.
        if (terkunci) return
        // Stops a running fade so its end action cannot hide the controls just shown.
        kendali.animate().cancel()
        kendali.alpha = 1f
        kendali.visibility = View.VISIBLE
        // kalau bertahan, tak perlu hilang sendiri
        if (!bertahan) jadwalSembunyi()
    }

    private fun lompat(ms: Long) {
        val total = pl.duration
        val tujuan = pl.currentPosition + ms
        // With a known duration the target is clamped to 0..duration. For example, 5 000 − 10 000
        // gives 0. With an unknown duration only the lower bound applies.
        pl.seekTo(if (total > 0) tujuan.coerceIn(0, total) else maxOf(0, tujuan))
        kilat(if (ms < 0) "" else "")
    }

    /**
     * Shows the text for 700 ms. Removing the pending hide first makes rapid flashes restart the
     * timer.
     */
    private fun kilat(teks: String) {
        infoGeser.text = teks
        infoGeser.visibility = View.VISIBLE
        infoGeser.removeCallbacks(sembunyiInfo)
        infoGeser.postDelayed(sembunyiInfo, 700)
    }

    private fun kunci(ya: Boolean) {
        // The lock flag is read by tampilKendali and every gesture handler.
        terkunci = ya
        bukaKunci.visibility = if (ya) View.VISIBLE else View.GONE
        if (ya) {
            kendali.visibility = View.GONE
            // tombol buka kunci memudar sendiri supaya layar bersih
            bukaKunci.postDelayed({ if (terkunci) bukaKunci.alpha = 0.25f }, 2_500)
        } else {
            bukaKunci.alpha = 1f
            tampilKendali()
        }
    }

    /** Pasang gestur ketuk dan geser pada area video. */
    private fun pasangGerakan() {
        // arah geser yang disepakati untuk gestur sekarang
        var mode: GeserPemutar.Mode? = null
        // These locals belong to one gesture and are shared by closure between the GestureDetector
        // callbacks and the touch listener below.
        var x0 = 0f
        var posAwal = 0L
        var tujuan = 0L
        var nilaiAwal = 0f
        // Read once, then used both to turn the current volume into a fraction and to turn the
        // fraction back into a step.
        val maksVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        val gestur = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true claims the down event, so the detector keeps tracking the same touch.
            override fun onDown(e: MotionEvent) = true
            // Fires only after the double-tap timeout, so it never runs for either half of a
            // double tap.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (terkunci) {
                    // ketuk sekali untuk memunculkan tombol buka-kunci
                    bukaKunci.alpha = 1f
                    bukaKunci.postDelayed({ if (terkunci) bukaKunci.alpha = 0.25f }, 2_500)
                    return true
                }
                // sekali ketuk setelah kendali muncul menyembunyikannya lebih cepat
                if (kendali.visibility == View.VISIBLE && kendali.alpha > 0.5f) {
                    kendali.removeCallbacks(sembunyi)
                    kendali.visibility = View.GONE
                } else tampilKendali()
                return true
            }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (terkunci) return true
                // The result is -1 for the left zone, 1 for the right, and anything else for the
                // middle.
                when (GeserPemutar.zonaKetukGanda(e.x, gambar.width)) {
                    -1 -> lompat(-10_000)   // kiri: mundur
                    1 -> lompat(10_000)     // kanan: maju
                    else -> main.performClick() // tengah: putar/jeda
                }
                return true
            }
            // Uses the total displacement from the first down event, not the per-call dx and dy.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                if (terkunci || e1 == null) return false
                val sx = e2.x - e1.x
                val sy = e2.y - e1.y
                // tangkap arahnya sekali di awal geser, bukan ikuti
                // goyangan jari di tengah geser.
                if (mode == null) {
                    // A 20 px dead zone on both axes keeps small jitter from committing a
                    // direction.
                    if (abs(sx) < 20 && abs(sy) < 20) return false
                    mode = GeserPemutar.mode(sx, sy, e1.x, gambar.width)
                    x0 = e1.x
                    posAwal = pl.currentPosition
                    nilaiAwal = when (mode) {
                        // A negative window brightness means none is set. The system setting, on a
                        // 0..255 scale with 128 as the default, is used instead, so 128 gives
                        // about 0.5.
                        GeserPemutar.Mode.TERANG -> window.attributes.screenBrightness
                            .takeIf { it >= 0 }
                            ?: (Settings.System.getInt(contentResolver,
                                Settings.System.SCREEN_BRIGHTNESS, 128) / 255f)
                        GeserPemutar.Mode.VOLUME -> audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                            .toFloat() / maksVol
                        else -> 0f
                    }
                }
                when (mode) {
                    GeserPemutar.Mode.TERANG, GeserPemutar.Mode.VOLUME -> {
                        // satu geser penuh sepanjang 80% tinggi layar
                        val baru = (nilaiAwal - sy / (gambar.height * 0.8f)).coerceIn(0.01f, 1f)
                        val modeTerang = mode == GeserPemutar.Mode.TERANG
                        if (modeTerang) {
                            window.attributes = window.attributes.apply {
                                screenBrightness = baru
                            }
                        } else {
                            // The flags argument of 0 changes the volume without showing the
                            // system volume panel. The step is truncated, so 15 × 0.75 = 11.25
                            // gives 11.
                            audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                                (maksVol * baru).toInt(), 0)
                        }
                        penunjukIkon.setImageResource(
                            if (modeTerang) R.drawable.ik_terang else R.drawable.ik_volume)
                        // taruh di sisi yang digeser: kiri = terang, kanan = suara
                        (penunjuk.layoutParams as FrameLayout.LayoutParams).gravity =
                            (if (modeTerang) Gravity.START else Gravity.END) or
                                Gravity.CENTER_VERTICAL
                        (penunjuk.layoutParams as FrameLayout.LayoutParams).marginEnd =
                            (28 * resources.displayMetrics.density).toInt()
                        penunjuk.requestLayout()
                        penunjukIsi.progress = (baru * 100).toInt()
                        // Stops a pending hide from a previous gesture while this one is still
                        // moving.
                        penunjuk.removeCallbacks(sembunyiInfo)
                        penunjuk.visibility = View.VISIBLE
                    }
                    GeserPemutar.Mode.LOMPAT -> {
                        // The target follows the finger's horizontal distance from where the
                        // gesture began. It is only previewed here; the seek happens when the
                        // finger lifts.
                        tujuan = GeserPemutar.tujuan(posAwal, e2.x - x0, gambar.width, pl.duration)
                        infoGeser.removeCallbacks(sembunyiInfo)
                        val bedaDt = GeserPemutar.teksSelisih(tujuan - posAwal)
                        infoGeser.text = "$bedaDt\n${teksWaktu(tujuan)} / ${teksWaktu(pl.duration)}"
                        infoGeser.visibility = View.VISIBLE
                    }
                    null -> {}
                }
                return true
            }
        })
        // Every event goes to the detector first, then up or cancel closes the gesture.
        gambar.setOnTouchListener { _, e ->
            gestur.onTouchEvent(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A canceled touch drops the previewed seek; only a real lift applies it.
                    if (mode == GeserPemutar.Mode.LOMPAT && e.actionMasked == MotionEvent.ACTION_UP) {
                        pl.seekTo(tujuan) // loncat baru betulan saat jari diangkat
                    }
                    if (mode != null) {
                        // Touches that never committed a direction leave the info and indicator
                        // untouched.
                        infoGeser.postDelayed(sembunyiInfo, 500)
                        penunjuk.postDelayed(sembunyiInfo, 700)
                    }
                    // Cleared so the next gesture picks its direction anew.
                    mode = null
                }
            }
            // Consumes every touch on the video area, including ones the detector ignored.
            true
        }
    }

    private fun teksCepat(v: Float) = (if (v % 1f == 0f) "" else "")
        .format(Locale(""), if (v % 1f == 0f) v else v.toString().replace('.', ','))

    private fun pilihKecepatan() {
        // The preset speeds offered in the dialog.
        val nilai = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)
        val sekarang = pl.playbackParameters.speed
        // The 0.01 tolerance absorbs float noise. A speed not in the list gives −1, so no row is
        // checked.
        val aktif = nilai.indexOfFirst { abs(it - sekarang) < 0.01f }
        AlertDialog.Builder(this, R.style.Dialog)
            .setTitle("Kecepatan")
            .setSingleChoiceItems(nilai.map { teksCepat(it) }.toTypedArray(), aktif) { d, i ->
                pl.setPlaybackSpeed(nilai[i])
                cepat.text = teksCepat(nilai[i])
                d.dismiss()
            }
            .show()
    }

    private fun namaTrek(f: Format, n: Int): String {
        // A language tag becomes its display name in Locale(""), falling back to the raw tag when
        // that name is blank.
        val bahasa = f.language?.takeIf { it.isNotEmpty() }?.let {
            Locale.forLanguageTag(it).getDisplayLanguage(Locale("")).ifBlank { it }
        }
        val jenis = when (f.sampleMimeType ?: f.codecs) {
            // Image-based subtitle formats get a "gambar" suffix.
            MimeTypes.APPLICATION_PGS, MimeTypes.APPLICATION_VOBSUB -> "gambar"
            MimeTypes.APPLICATION_MP4VTT, MimeTypes.APPLICATION_TX3G,
            MimeTypes.APPLICATION_SUBRIP -> null
            else -> null
        }
        val label = f.label?.takeIf { it.isNotBlank() }
        // The language is appended only when there is no label or the label does not already
        // contain it, ignoring case.
        val nama = listOfNotNull(label, bahasa?.takeIf { label == null || !label.contains(it, true) })
            .joinToString("")
        // With neither label nor language the track is numbered from 1, so index 0 becomes "Trek
        // 1".
        return (nama.ifBlank { "Trek ${n + 1}" }) +
                (jenis?.let { " ($it)" } ?: "") + "  — tertanam"
    }

    private fun pilihSubtitle() {
        val media = Putar.kini() ?: return
        // cari subtitle di dekat video di latar belakang
        val app = applicationContext
        // The nearby search and the folder check run off the UI thread, and the dialog opens
        // afterwards.
        Thread {
            val uri = Uri.parse(media.uri)
            val dekat = SubDekat.cari(app, uri)
            // tawarkan izin folder kalau belum ada pohon SAF untuknya
            val folderIzin = SubDekat.folderRelatif(app, uri)
                ?.takeIf { uri.scheme != "file" && SubDekat.pohonUntuk(app, it) == null }
            // Skips the dialog if the activity is already closing when the search ends.
            runOnUiThread { if (!isFinishing) tampilPilihanSub(media, dekat, folderIzin) }
        }.start()
    }

    private fun tampilPilihanSub(
        media: Media,
        dekatSemua: List<Pair<String, Uri>>,
        folderIzin: String?,
    ) {
        // teks and aksi are built in parallel, so a row's index picks its action.
        val trek = Putar.trekSub()
        val tertanam = trek.filter { !it.dariBerkas }
        val berkas = trek.firstOrNull { it.dariBerkas }
        val subAktif = Posisi.subtitle(media.uri)
        // Drops the nearby file that is already the active subtitle, so it is not listed twice.
        val dekatLain = dekatSemua.filter { it.second.toString() != subAktif }

        val teks = mutableListOf("Mati") // baris 0
        val aksi = mutableListOf<() -> Unit>({ Putar.pilihSub(null) })
        tertanam.forEachIndexed { i, s -> teks += namaTrek(s.format, i); aksi += { Putar.pilihSub(s) } }
        berkas?.let {
            // The single external-file row is named after the stored subtitle URI's last segment.
            val nama = subAktif?.let { Uri.parse(it).lastPathSegment?.substringAfterLast('/') } ?: ""
            teks += "Berkas: $nama"
            aksi += { Putar.pilihSub(it) }
        }
        dekatLain.forEach { (nama, uri) ->
            teks += "$nama  (di folder yang sama)"
            aksi += { Putar.gantiSubtitle(uri) }
        }
        folderIzin?.let { f ->
            teks += "Izinkan folder \"${f.trimEnd(*charArrayOf())}\" (subtitle otomatis)…"
            aksi += { izinFolder.launch(uriAwalFolder(f)) }
        }
        teks += "Pilih berkas .srt dari HP…"
        aksi += {
            pilihSrt.launch(arrayOf(
                "application/x-subrip", "text/plain", "application/octet-stream", "*/*"))
        }

        // No selection maps to row 0 ("Mati"). The file track maps to the row after the embedded
        // tracks, and an embedded track to its position plus 1. For example, with three embedded
        // tracks, the second one selected gives row 2.
        val terpilih = trek.indexOfFirst { it.terpilih }
        val indeks = when {
            terpilih < 0 -> 0
            trek[terpilih].dariBerkas -> 1 + tertanam.size
            else -> 1 + tertanam.indexOf(trek[terpilih])
        }
        AlertDialog.Builder(this, R.style.Dialog)
            .setTitle(if (tertanam.isEmpty()) "Subtitle" else "Subtitle · ${tertanam.size} tertanam")
            .setSingleChoiceItems(teks.toTypedArray(), indeks) { d, i -> d.dismiss(); aksi[i]() }
            .show()
    }

    /** URI awal folder (penyimpanan utama) untuk launcher pilih-folder. */
    private fun uriAwalFolder(rel: String): Uri? = runCatching {
        // Builds a primary-storage document URI for the relative folder as the picker's starting
        // location. A failure gives null, which the tree picker accepts as having no initial
        // folder.
        DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "primary:${rel.trimEnd(*charArrayOf())}"
        )
    }.getOrNull()
}
