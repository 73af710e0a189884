/*
 * Drives a small now-playing bar bound to the shared player from Putar.pemutar. A Player listener
 * refreshes the title, artist, play button and cover on every event. A self-reposting runnable
 * updates the progress bar once per second. The bar is visible only when Putar has a current item
 * and its jenis is "musik". mulai and berhenti must be called in pairs: mulai registers the
 * listener and starts the tick loop, and berhenti removes both.
 */
package com.sollanix.selancar

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Mini-player musik yang mengikat pemutar dari `Putar.pemutar` — play/jeda langsung menggerakkan
 * pemutar itu; ketuk membuka SedangDiputar.
 */
class MiniPemutar(private val a: AppCompatActivity, private val akar: View) {
    private val judul = akar.findViewById<TextView>(R.id.miniJudul)
    private val penyanyi = akar.findViewById<TextView>(R.id.miniPenyanyi)
    private val main = akar.findViewById<ImageButton>(R.id.miniMain)
    private val garis = akar.findViewById<ProgressBar>(R.id.miniGaris)
    private val sampul = akar.findViewById<ImageView>(R.id.miniSampul)
    private val pl: ExoPlayer = Putar.pemutar(a)

    private val dengar = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = segarkan()
    }

    // progres garis mini diperbarui tiap detik
    private val detak = object : Runnable {
        override fun run() {
            val dur = pl.duration
            // Progress is in thousandths, so 30 s of 120 s gives 30000*1000/120000 = 250. A
            // duration that is not positive gives 0.
            garis.progress = if (dur > 0) (pl.currentPosition * 1000 / dur).toInt() else 0
            akar.postDelayed(this, 1000)
        }
    }

    init {
        akar.setOnClickListener { a.startActivity(Intent(a, SedangDiputar::class.java)) }
        main.setOnClickListener { if (pl.isPlaying) pl.pause() else pl.play() }
    }

    fun mulai() {
        pl.addListener(dengar)
        segarkan()
        detak.run()
    }
    fun berhenti() {
        pl.removeListener(dengar)
        akar.removeCallbacks(detak)
    }

    private fun segarkan() {
        val m = Putar.kini()
        val musik = m != null && Putar.jenis == "musik"
        akar.visibility = if (musik) View.VISIBLE else View.GONE
        // Visibility is set first. The remaining updates are skipped only when nothing is current,
        // so a non-music item still fills the hidden views.
        if (m == null) return
        judul.text = m.judul
        penyanyi.text = m.penyanyi.ifBlank { PustakaMusik.namaFolder(m.folder) }
        main.setImageResource(if (pl.isPlaying) R.drawable.ik_jeda else R.drawable.ik_main)
        Sampul.pasang(a, sampul, m.uri)
    }
}
