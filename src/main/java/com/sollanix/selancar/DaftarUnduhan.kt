/*
 * Shows the download list that Pengunduh keeps and lets the user act on each entry. The inner
 * adapter reads Pengunduh.semua() on every call, so rows always follow that shared list rather
 * than a copy held here. While the activity is started, a listener registered with Pengunduh asks
 * the adapter to redraw. During progress it does so at most once per 500 ms, but it redraws at
 * once when a task is no longer alive. A tap branches on the task's status string, and a long
 * press opens a dialog offering to cancel, remove or open with another app.
 */
package com.sollanix.selancar

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/** Daftar unduhan. */
class DaftarUnduhan : AppCompatActivity() {

    private fun warna(id: Int) = ContextCompat.getColor(this, id)
    /**
     * Converts dp to pixels by multiplying by screen density and truncating, e.g. density 2.75 and
     * n = 18 gives 49.5, stored as 49.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    private lateinit var adaptor: Adaptor
    /**
     * Time in milliseconds of the last redraw request, read and updated only by the listener
     * below.
     */
    private var terakhir = 0L

    /**
     * A task that is still alive redraws only if more than 500 ms have passed: with terakhir =
     * 1000, an event at 1300 is skipped and one at 1600 redraws. An event for a task that is no
     * longer alive always redraws, so its final state is shown. The redraw is posted with
     * runOnUiThread, so it runs on the UI thread whichever thread delivers the event.
     */
    private val pendengar: (Pengunduh.Tugas) -> Unit = { t ->
        val kini = System.currentTimeMillis()
        if (!t.hidup || kini - terakhir > 500L) {   // tahan 2 UI/dtk saat mengunduh
            terakhir = kini
            runOnUiThread { adaptor.notifyDataSetChanged() }
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Both are set up with this activity before any row is built, since the adapter reads
        // Pengunduh and getView calls Posisi.teksLanjut.
        Pengunduh.pasang(this)
        Posisi.pasang(this)

        val akar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(warna(R.color.laut))
        }
        akar.addView(TextView(this).apply {
            text = "Unduhan"
            textSize = 22f; setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(warna(R.color.buih))
            setPadding(dp(18), dp(18), dp(18), dp(4))
        })
        akar.addView(TextView(this).apply {
            text = "Tersimpan di Download/Selancar"
            textSize = 13f
            setTextColor(warna(R.color.redup))
            setPadding(dp(18), 0, dp(18), dp(10))
        })

        val kosong = TextView(this).apply {
            text = "Belum ada unduhan.\nBuka halaman video lalu ketuk tombol Unduh, atau ketuk tautan berkas (APK, PDF, zip)."
            gravity = Gravity.CENTER
            textSize = 15f
            setTextColor(warna(R.color.redup))
            setPadding(dp(24), dp(60), dp(24), dp(24))
        }
        val daftar = ListView(this).apply {
            divider = null
            // The ListView itself switches kosong and the list on or off depending on whether the
            // adapter count is zero.
            emptyView = kosong
            // The lateinit adaptor is assigned here in onCreate, before onStart registers the
            // listener that uses it.
            adaptor = Adaptor()
            adapter = adaptor
            setOnItemClickListener { _, _, pos, _ -> ketuk(adaptor.getItem(pos)) }
            setOnItemLongClickListener { _, _, pos, _ ->
                tahan(adaptor.getItem(pos)); true
            }
        }
        akar.addView(kosong, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 makes the list take all the space left under the two header
        // texts.
        akar.addView(daftar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(akar)
    }

    override fun onStart() {
        super.onStart()
        // Registration lasts from onStart to onStop. The refresh right after it picks up changes
        // made while the activity was not listening.
        Pengunduh.dengar(pendengar)
        adaptor.notifyDataSetChanged()
    }

    override fun onStop() {
        Pengunduh.lepas(pendengar); super.onStop()
    }

    /**
     * Returns false for a task without a uri or for a plain file, letting ketuk fall back to
     * ACTION_VIEW. Audio opens SedangDiputar, everything else opens PemutarVideo, and both get the
     * title and the "asal" extra "Unduhan".
     */
    private fun putarDiSelancar(t: Pengunduh.Tugas): Boolean {
        val uri = t.uri ?: return false
        if (t.berkas) return false
        val kelas = if (t.audio) SedangDiputar::class.java else PemutarVideo::class.java
        startActivity(
            Intent(this, kelas).setData(Uri.parse(uri))
                .putExtra("judul", t.judul).putExtra("asal", "Unduhan")
        )
        return true
    }

    /** Buka lewat app lain, melalui pemilih app. */
    private fun bukaAppLain(t: Pengunduh.Tugas) {
        val uri = t.uri ?: return
        // Any exception from startActivity is discarded here, so a failed chooser gives no
        // feedback. The read-URI grant lets the chosen app read the uri.
        runCatching {
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse(uri), jenisBuka(t))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "Buka dengan"
                )
            )
        }
    }

    private fun ketuk(t: Pengunduh.Tugas) {
        // Statuses seen in this activity are "selesai", "batal", "gagal", "jalan" and "antre". The
        // else branch covers "jalan", "antre" and any other value.
        when (t.status) {
            "selesai" -> {
                if (putarDiSelancar(t)) return
                val uri = t.uri ?: return
                val hasil = runCatching {
                    startActivity(
                        Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), jenisBuka(t))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                }
                // The failure message differs for plain files, pointing to the Download/Selancar
                // folder, and for media.
                if (hasil.isFailure) Toast.makeText(
                    this, if (t.berkas) "Tak ada app untuk membukanya — cari di app Berkas, folder Download/Selancar"
                    else "Tak ada app pemutar", Toast.LENGTH_LONG
                ).show()
            }
            "batal", "gagal" -> if (t.berkas) tanyaSambung(t) else
                AlertDialog.Builder(this, R.style.Dialog).setTitle(t.judul)
                    .setMessage(t.galat ?: "Dibatalkan")
                    .setPositiveButton("Coba lagi") { _, _ -> Pengunduh.ulangi(t) }
                    .setNegativeButton("Tutup", null).show()
            else -> tahan(t)   // selain itu → tawarkan batal atau hapus
        }
    }

    /** Berkas terhenti: lanjutkan dari sisa, atau ulang dari awal. */
    private fun tanyaSambung(t: Pengunduh.Tugas) {
        val b = AlertDialog.Builder(this, R.style.Dialog).setTitle(t.judul)
            .setMessage(t.galat ?: "Dibatalkan")
            .setNegativeButton("Tutup", null)
        // Received bytes mean partial data exists, so the dialog offers resuming with ulangi or
        // restarting with ulangDariAwal. With nothing received, only ulangi is offered, labelled
        // "Unduh lagi".
        if (t.diterima > 0) {
            // The remaining size is jumlah minus diterima when the total is known, e.g. 10 MB
            // total and 4 MB received gives 6 MB. An unknown total shows teksUkuran(0).
            b.setPositiveButton("Sambung (sisa ${PilihanMutu.teksUkuran(
                if (t.jumlah > 0) t.jumlah - t.diterima else 0
            )})") { _, _ -> Pengunduh.ulangi(t) }
            b.setNeutralButton("Ulang dari awal") { _, _ -> Pengunduh.ulangDariAwal(t) }
        } else {
            b.setPositiveButton("Unduh lagi") { _, _ -> Pengunduh.ulangi(t) }
        }
        b.show()
    }

    private fun tahan(t: Pengunduh.Tugas) {
        val dlg = AlertDialog.Builder(this, R.style.Dialog).setTitle(t.judul)
        // "Buka dengan app lain" hanya untuk media yang sudah selesai, bukan berkas.
        if (t.status == "selesai" && !t.berkas)
            dlg.setNeutralButton("Buka dengan app lain") { _, _ -> bukaAppLain(t) }
        // Whether the task is alive decides between cancelling it and removing it from the list.
        // After hapus the adapter is refreshed directly so the row goes away without waiting for a
        // listener event.
        if (t.hidup) dlg.setPositiveButton("Batalkan unduhan") { _, _ -> Pengunduh.batal(t) }
        else dlg.setPositiveButton("Hapus dari daftar") { _, _ ->
            Pengunduh.hapus(t); adaptor.notifyDataSetChanged()
        }
        dlg.setNegativeButton("Tutup", null).show()
    }

    /** Teks status berkas: ukuran; persen + kecepatan + sisa waktu bila diketahui. */
    private fun teksBerkas(t: Pengunduh.Tugas): String {
        fun ukuran(nilai: Long) = PilihanMutu.teksUkuran(nilai)
        // Zero received bytes is shown as the literal "0 KB" instead of going through teksUkuran.
        val unduh = if (t.diterima > 0) ukuran(t.diterima) else "0 KB"
        // The " / total" part is appended only when jumlah is known; the if-expression is the
        // right operand of the plus.
        var s = unduh + if (t.jumlah > 0) " / " + ukuran(t.jumlah) else ""
        // For "jalan", a non-null catatan replaces percent, speed and remaining time. Otherwise
        // the parts whose value is unknown or zero are dropped and the rest joined with " · ".
        // "gagal" and any unlisted status fall to the TERHENTI text.
        return when (t.status) {
            "jalan" -> (t.catatan?.let { s + " · $it" } ?: listOfNotNull(
                s,
                if (t.jumlah > 0) "${t.persen.toInt()}%" else null,
                if (t.kecepatan > 0) ukuran(t.kecepatan) + "/dtk" else null,
                if (t.eta > 0) "sisa ${teksWaktu(t.eta)}" else null
            ).joinToString(" · "))
            "selesai" -> ukuran(t.ukuran) + " · ketuk untuk membuka"
            "batal" -> "dibatalkan"
            "antre" -> "$s · menunggu"
            else -> "$s · TERHENTI — ketuk untuk menyambung"
        }
    }

    /**
     * Seconds are dropped above one minute, e.g. 125 gives "2 mnt" and 3725 gives 3725 / 3600 = 1
     * hour and 125 / 60 = 2 minutes, "1 jam 2 mnt".
     */
    private fun teksWaktu(dtk: Long): String = when {
        dtk < 60 -> "$dtk dtk"
        dtk < 3600 -> "${dtk / 60} mnt"
        else -> "${dtk / 3600} jam ${dtk % 3600 / 60} mnt"
    }

    private inner class Adaptor : BaseAdapter() {
        /**
         * Count and item both read the current list on each call, and item ids are just positions,
         * so ids are not stable across changes.
         */
        override fun getCount() = Pengunduh.semua().size
        override fun getItem(p: Int) = Pengunduh.semua()[p]
        override fun getItemId(p: Int) = p.toLong()

        override fun getView(p: Int, lama: View?, induk: ViewGroup?): View {
            val t = getItem(p)
            // A recycled LinearLayout is reused as is. The structure built below, with the image
            // at child 0 and a column at child 1 holding title, status and bar, is what the index
            // lookups further down depend on.
            val baris = (lama as? LinearLayout) ?: LinearLayout(this@DaftarUnduhan).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(18), dp(12), dp(18), dp(12))
                addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    clipToOutline = true
                    // Rounds the thumbnail's outline with an 8 dp radius, and clipToOutline clips
                    // the image to it.
                    outlineProvider = object : android.view.ViewOutlineProvider() {
                        override fun getOutline(
                            v: View, o: android.graphics.Outline
                        ) = o.setRoundRect(0, 0, v.width, v.height, dp(8).toFloat())
                    }
                }, LinearLayout.LayoutParams(dp(112), dp(63)).apply { marginEnd = dp(12) })
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply {
                        textSize = 15f
                        setTextColor(warna(R.color.buih))
                        maxLines = 2
                    })
                    addView(TextView(context).apply {
                        textSize = 13f
                        setPadding(0, dp(3), 0, dp(6))
                    })
                    addView(
                        ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                            max = 100
                            progressTintList = android.content.res.ColorStateList.valueOf(
                                warna(R.color.ombak)
                            )
                        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(4))
                    )
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }

            // sampul hanya untuk media yang sudah selesai.
            val sampul = baris.getChildAt(0) as ImageView
            // Only finished media with a uri gets a thumbnail. Visibility is set in both cases
            // because a recycled row may still show an earlier one.
            val kenaSampul = t.status == "selesai" && !t.berkas && t.uri != null
            sampul.visibility = if (kenaSampul) View.VISIBLE else View.GONE
            if (kenaSampul) Sampul.pasang(this@DaftarUnduhan, sampul, t.uri!!, 240)
            val teks = baris.getChildAt(1) as LinearLayout
            (teks.getChildAt(0) as TextView).text = t.judul
            val status = teks.getChildAt(1) as TextView
            val bar = teks.getChildAt(2) as ProgressBar
            val perkiraan = PilihanMutu.teksUkuran(t.perkiraan)

            // Plain files use teksBerkas, while media rows branch on status. For media "jalan",
            // eta is shown as raw seconds rather than through teksWaktu.
            status.text = if (t.berkas) teksBerkas(t) else when (t.status) {
                "selesai" -> "${t.label} · ${PilihanMutu.teksUkuran(t.ukuran)} · ${
                    t.uri?.let { Posisi.teksLanjut(it, !t.audio) } ?: "ketuk untuk memutar"
                }"
                "jalan" -> "${t.label} · ±$perkiraan · ${t.persen.toInt()}%" +
                    if (t.eta > 0) " · sisa ${t.eta} dtk" else ""
                "antre" -> "${t.label} · ±$perkiraan · menunggu"
                "batal" -> "${t.label} · dibatalkan"
                else -> "${t.label} · GAGAL — ketuk untuk melihat sebab"
            }
            // Only "gagal" is coloured with karang; every other status uses redup.
            status.setTextColor(warna(
                if (t.status == "gagal") R.color.karang else R.color.redup
            ))

            // The bar appears only for live tasks. It is indeterminate while queued, while the
            // percent is zero or below, or for a file of unknown size. Otherwise the progress is
            // the truncated percent, e.g. 42.7 shows 42.
            bar.visibility = if (t.hidup) View.VISIBLE else View.GONE
            // takberbatas saat antre, belum ada persen, atau berkas tanpa ukuran
            bar.isIndeterminate = t.status == "antre" || t.persen <= 0f ||
                (t.berkas && t.jumlah <= 0)
            bar.progress = t.persen.toInt()
            return baris
        }
    }
}

/** Jenis MIME untuk membuka hasil unduhan di app lain. */
fun jenisBuka(t: Pengunduh.Tugas): String = when {
    t.berkas -> t.mime ?: "*/*"
    t.audio -> "audio/*"
    else -> "video/*"
}
