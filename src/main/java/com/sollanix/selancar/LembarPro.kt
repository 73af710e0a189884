/*
 * Builds the app's bottom sheets for picking a download quality, showing and buying Pro, and
 * paying for an order by QRIS, all drawn in code from the palette and small view helpers. Every
 * screen is a LinearLayout column wrapped by lembar into a bottom-anchored dialog. Screens hand
 * off to each other by dismissing their own dialog and opening the next. Locked download tiles
 * open pro, whose callback reopens unduh; pro fetches status on a thread and then calls tampilPro;
 * tampilPro leads to bayar, which returns to pro. Network calls go through kerja, which runs them
 * off the UI thread and delivers results back on it.
 */
package com.sollanix.selancar

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.InputType
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Lembar bawah Selancar: pilihan kualitas unduhan, status/pembelian Pro, dan pembayaran QRIS.
 */
class LembarPro(private val activity: Activity) {

    // ===== palet =====
    private val laut      = Color.parseColor("#0B1E2D")   // latar lembar
    /**
     * Palette values are reused across every sheet, so changing one recolours all screens at once.
     */
    private val laut2     = Color.parseColor("#12293B")   // latar tombol sekunder/bidang
    private val garis     = Color.parseColor("#1F3A50")   // batas
    private val buih      = Color.parseColor("#E8F4F8")   // teks utama
    private val redup     = Color.parseColor("#8FA9B8")   // teks redup
    private val ombak     = Color.parseColor("#2EC4B6")   // aksen
    private val senja     = Color.parseColor("#FFC371")   // aksen Pro/promo

    // ===== bantuan tampilan =====
    private fun dp(n: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), activity.resources.displayMetrics).toInt()

    /** Latar sudut membulat; dengan/tanpa batas. putus → garis putus-putus. */
    private fun latar(warna: Int, sudut: Int = 14, tepi: Int? = null, tepiTebal: Int = 1, putus: Boolean = false) =
        GradientDrawable().apply {
            // Corner radius is given in dp, so the default 14 becomes 14dp on every density.
            setColor(warna); cornerRadius = dp(sudut).toFloat()
            if (tepi != null) {
                // The dashed stroke uses 5dp dashes with 4dp gaps; without putus the border is
                // solid.
                if (putus) setStroke(dp(tepiTebal), tepi, dp(5).toFloat(), dp(4).toFloat())
                else setStroke(dp(tepiTebal), tepi)
            }
        }

    /**
     * Text size is set in SP so it follows the user's font scale, while paddings elsewhere use dp.
     */
    private fun teks(s: CharSequence, ukuran: Float = 14f, warna: Int = buih, tebal: Boolean = false) =
        TextView(activity).apply {
            text = s; setTextSize(TypedValue.COMPLEX_UNIT_SP, ukuran); setTextColor(warna)
            // Only the bold flag is applied; callers such as kisi add finer styling through spans
            // in the CharSequence.
            if (tebal) typeface = Typeface.DEFAULT_BOLD
            setLineSpacing(0f, 1.15f)
        }

    /** Tombol: solid aksen (utama) atau sekunder berlatar-2. */
    private fun tombol(s: String, utama: Boolean, aksi: () -> Unit) = teks(s, 16f, if (utama) laut else buih, true).apply {
        // The 52dp minimum height keeps every button the same height even when its label is short
        // or empty, as with the download button created with "".
        gravity = Gravity.CENTER; minHeight = dp(52)
        background = if (utama) latar(ombak) else latar(laut2)
        setOnClickListener { aksi() }
    }

    /**
     * Appends v to l full-width by default, with wrap-content height and an optional top gap in
     * dp, which is how each sheet stacks its rows.
     */
    private fun tambah(l: LinearLayout, v: View, atas: Int = 0, lebar: Int = LinearLayout.LayoutParams.MATCH_PARENT) =
        l.addView(v, LinearLayout.LayoutParams(lebar, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(atas) })

    /** Label seksi huruf besar kecil berjarak. */
    private fun seksi(s: String) = teks(s.uppercase(), 12f, redup).apply { letterSpacing = 0.06f }

    /** Pita "PRO" beraksen senja. */
    private fun pita(s: String = "PRO") = teks(s, 10f, Color.parseColor("#3A2200"), true).apply {
        // Rounded 6dp pill with tight padding, used as the PRO badge on locked tiles and next to
        // sheet titles.
        background = latar(senja, 6); setPadding(dp(6), dp(1), dp(6), dp(1))
    }

    /**
     * Lembar bawah: sudut atas membulat 22dp, grip di atas, lebar penuh dan menempel di bawah layar.
     */
    private fun lembar(isi: LinearLayout): Dialog {
        // One Dialog per call; callers own it and must dismiss it before opening the next sheet.
        val d = Dialog(activity)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The ScrollView lets tall content, such as the Pro sheet, scroll inside the wrap-content
        // window.
        val sc = ScrollView(activity).apply { isFillViewport = false }
        sc.background = GradientDrawable().apply {
            setColor(laut)
            // TL, TR, BR, BL — hanya 2 sudut atas yang membulat, selebihnya siku (lembar-bawah).
            cornerRadii = floatArrayOf(dp(22).toFloat(), dp(22).toFloat(), dp(22).toFloat(), dp(22).toFloat(), 0f, 0f, 0f, 0f)
        }
        // Padding goes on the content column, not on the ScrollView, so the rounded background
        // reaches the dialog edges.
        isi.setPadding(dp(18), dp(10), dp(18), dp(22))
        // grip — pil tipis 40x4dp
        val grip = View(activity).apply { background = latar(garis, 2) }
        val lpGrip = LinearLayout.LayoutParams(dp(40), dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(12)
        }
        // The grip is inserted at index 0, so it stays on top even though callers have already
        // filled the column.
        isi.addView(grip, 0, lpGrip)
        sc.addView(isi)
        d.setContentView(sc)
        // The transparent window background lets the rounded top corners of the ScrollView
        // drawable show; without it they would sit over a square window background.
        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Full width, wrap-content height and bottom gravity make the dialog behave as a sheet
            // pinned to the bottom edge.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            // Dim amount is set through attributes, and FLAG_DIM_BEHIND makes the dimming take
            // effect.
            attributes = attributes.apply { dimAmount = 0.55f }
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        return d
    }

    /**
     * Vertical column used as the content root of every sheet and for stacked sub-blocks.
     */
    private fun kolom(): LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    // =====================================================================================
    //  Unduh — kisi ubin kualitas (ubin terpilih = #1F2EC4B6 + batas aksen); ubin yang butuh Pro
    //  diredupkan dan diberi pita PRO di sudutnya.
    // =====================================================================================
    fun unduh(judul: String, host: String, pilihan: List<Pilihan>, mulai: (Pilihan) -> Unit) {
        // The Pro state is read once here and used for the initial tile styling; the download
        // button reads it again at tap time.
        val aktif = Pro.aktif()
        // Mutu awal; tanpa Pro, geser ke pilihan pertama yang gratis bila mutu awal butuh Pro.
        var terpilih = PilihanMutu.awal(pilihan)
        // Example: if pilihan is [1080p (Pro), 720p (Pro), 480p (free)] and the initial index is
        // 0, a free user starts on index 2; if no option is free, indexOfFirst returns -1 and
        // coerceAtLeast turns it into 0.
        if (!aktif && GerbangMutu.butuhPro(pilihan[terpilih], pilihan))
            terpilih = pilihan.indexOfFirst { !GerbangMutu.butuhPro(it, pilihan) }.coerceAtLeast(0)
        // Ends up indexed the same way as pilihan, after the reordering below, so tandai can use
        // one index for both lists.
        val ubin = mutableListOf<TextView>()

        // The closures below capture sheet and tombolUnduh before they are assigned; this works
        // only because taps and the tandai call happen after both are set.
        val body = kolom()
        lateinit var sheet: Dialog   // diisi setelah lembar dibuat (closure di bawah membacanya)
        lateinit var tombolUnduh: TextView

        // kartu video — thumbnail 16:9 + judul maks. 2 baris + host
        val latarKartu = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Color.parseColor("#3B6E8F"), Color.parseColor("#0D1B29"))).apply { cornerRadius = dp(8).toFloat() }
        // The card's thumbnail is a plain gradient block sized 96x54dp, which gives the 16:9
        // shape; no image is loaded.
        val baris = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        baris.addView(View(activity).apply { background = latarKartu },
            LinearLayout.LayoutParams(dp(96), dp(54)).apply { rightMargin = dp(12) })
        val metaKiri = kolom()
        metaKiri.addView(teks(judul, 15f, buih, true).apply { maxLines = 2 })
        metaKiri.addView(teks(host, 12f, redup))
        baris.addView(metaKiri)
        tambah(body, baris)

        // Bagian "Video" berisi pilihan non-audio, lalu "Suara saja" untuk pilihan audio.
        // Setiap bagian = label seksi + kisi 3 kolom sendiri; indeks pilihan asli tetap dibawa.
        val indeksVideo = pilihan.withIndex().filter { !it.value.audio }
        val indeksAudio = pilihan.withIndex().filter { it.value.audio }

        // tandai ubin terpilih, redupkan ubin Pro, dan perbarui teks tombol unduh
        fun tandai() {
            // Restyles every tile on each selection instead of only the old and new tiles, which
            // is cheap at these list sizes and keeps the dimming in sync.
            ubin.forEachIndexed { i, t ->
                val aktifUbin = i == terpilih
                t.background = latar(if (aktifUbin) Color.parseColor("#1F2EC4B6") else Color.TRANSPARENT, 12, tepi = if (aktifUbin) ombak else garis)
                t.setTextColor(if (aktifUbin) ombak else buih)
                // Locked tiles stay clickable, and their 0.62 alpha is only visual; the click
                // handler decides what happens.
                t.alpha = if (!aktif && GerbangMutu.butuhPro(pilihan[i], pilihan)) 0.62f else 1f
            }
            // Reads tombolUnduh, so calling tandai before the button is assigned would throw an
            // uninitialized lateinit error.
            tombolUnduh.text = "Unduh ${pilihan[terpilih].label}"
        }

        /** Render satu bagian ubin (label seksi + kisi 3 kolom + pita Pro) ke [body]. */
        fun kisi(z: Boolean, judulBagian: String, item: List<IndexedValue<Pilihan>>) {
            // An empty section is skipped entirely, so a list with no audio options shows no
            // "Suara saja" label.
            if (item.isEmpty()) return
            tambah(body, seksi(judulBagian), atas = 14)
            val kisiBagian = GridLayout(activity).apply { columnCount = 3 }
            item.forEach { (i, p) ->
                val terkunci = !z && GerbangMutu.butuhPro(p, pilihan)
                // The label line is followed by a newline; the size text after it is shrunk to 75%
                // and forced to normal weight, while the label keeps the bold face from teks.
                val teksUbin = SpannableStringBuilder("${p.label}\n").also { sb ->
                    val aw = sb.length
                    sb.append(PilihanMutu.teksUkuran(p.ukuran))
                    sb.setSpan(RelativeSizeSpan(0.75f), aw, sb.length, 0)             // ukuran berkas lebih kecil
                    sb.setSpan(StyleSpan(Typeface.NORMAL), aw, sb.length, 0)
                }
                val cell = teks(teksUbin, 15f, buih, true).apply {
                    gravity = Gravity.CENTER; setPadding(dp(4), dp(11), dp(4), dp(9))
                    // ubin Pro: buka lembar Pro, lalu kembali ke lembar unduh setelah aktif
                    setOnClickListener { if (terkunci) { sheet.dismiss(); pro { unduh(judul, host, pilihan, mulai) } } else { terpilih = i; tandai() } }
                }
                // Tiles are added in section order (all video first, then audio), not in pilihan
                // order; the reordering below fixes this.
                ubin += cell
                // kemas ubin + pita opsional ke FrameLayout kecil
                val kemas = FrameLayout(activity).apply { setPadding(0, dp(7), 0, 0) }   // ruang-atas untuk pita
                kemas.addView(cell, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
                if (terkunci) kemas.addView(pita().apply { layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP).apply { rightMargin = dp(6) } })
                // Width 0 together with column weight 1 splits each row into three equal columns
                // regardless of label length.
                kisiBagian.addView(kemas, GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                    width = 0; setMargins(dp(4), dp(2), dp(4), dp(4))
                })
            }
            tambah(body, kisiBagian, atas = 4)
        }
        kisi(aktif, "Video", indeksVideo)
        kisi(aktif, "Suara saja", indeksAudio)
        // susun ulang ubin dari urutan kisi ke urutan pilihan, sehingga ubin[i] milik pilihan[i]
        val urutan = indeksVideo.map { it.index } + indeksAudio.map { it.index }
        // The copy is needed because ubin is cleared before it is refilled from it.
        val snapshot = ubin.toList()
        ubin.clear(); for (i in 0 until pilihan.size) ubin += snapshot[urutan.indexOf(i)]

        // The label starts empty; tandai fills it with the selected option's label before the
        // sheet is shown.
        tombolUnduh = tombol("", true) {
            // A fresh read catches Pro activated since the sheet opened; if the option is still
            // locked the tap goes to the Pro sheet instead of starting the download.
            val layerAktif = Pro.aktif()   // baca ulang status Pro saat diketuk
            val p = pilihan[terpilih]
            if (!layerAktif && GerbangMutu.butuhPro(p, pilihan)) { sheet.dismiss(); pro { unduh(judul, host, pilihan, mulai) } }
            else { sheet.dismiss(); mulai(p) }
        }
        tambah(body, tombolUnduh, atas = 18)

        // The upsell link appears only for users without Pro when at least one option is locked;
        // everyone else gets the save-location note.
        if (!aktif && pilihan.any { GerbangMutu.butuhPro(it, pilihan) }) {
            // tautan ke lembar Pro: bagian pemicu diwarnai senja dan digarisbawahi
            val tautan = teks("Versi gratis: video sampai 480p & suara saja. ", 12.5f, redup)
            val pendek = SpannableString("Buka 720p & 1080p dengan Selancar Pro →").apply {
                // Colour and underline span the whole appended segment, so only that part looks
                // like a link, though the whole TextView is clickable.
                setSpan(ForegroundColorSpan(senja), 0, length, 0); setSpan(UnderlineSpan(), 0, length, 0)
            }
            tautan.append(pendek)
            tautan.setOnClickListener { sheet.dismiss(); pro { unduh(judul, host, pilihan, mulai) } }
            tambah(body, tautan, atas = 12)
        } else tambah(body, teks("Tersimpan di Download/Selancar · tetap jalan saat app ditutup", 12f, redup)
            .apply { gravity = Gravity.CENTER }, atas = 10)
        // The sheet is built only after all rows exist, because lembar inserts the grip and wraps
        // the finished column.
        sheet = lembar(body)
        tandai()
        sheet.show()
    }

    // =====================================================================================
    //  Lembar Pro — status lisensi, keunggulan, harga, promo, bayar QRIS, uji coba, kode hadiah.
    // =====================================================================================
    fun pro(setelahAktif: (() -> Unit)? = null) {
        // Shows a loading sheet at once, then replaces it once the status call returns.
        val body = kolom()
        tambah(body, teks("Memuat Selancar Pro…", 15f, redup).apply { gravity = Gravity.CENTER; setPadding(0, dp(24), 0, dp(24)) })
        val sheet = lembar(body)
        sheet.show()
        // A missing or unreadable version name becomes "", so the status request is still sent.
        val versi = runCatching {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        }.getOrDefault("")
        Thread {
            // Failure is caught and passed on as a message, so the sheet opens even offline, with
            // defaults and an error note.
            val res = runCatching { Pro.status(versi) }
            activity.runOnUiThread {
                // If the user closed the loading sheet before the reply came, the result is
                // dropped and no Pro sheet appears.
                if (!sheet.isShowing) return@runOnUiThread
                sheet.dismiss()
                tampilPro(res.getOrNull(), res.exceptionOrNull()?.message, setelahAktif)
            }
        }.start()
    }

    /**
     * d is the server status (null on failure) and galat is the failure message; local licence
     * state comes from Pro.sekarang, not from d.
     */
    private fun tampilPro(d: JSONObject?, galat: String?, setelahAktif: (() -> Unit)?) {
        val b = kolom()
        // Click handlers below capture sheet; it is assigned near the end, and buttons cannot be
        // tapped before show, so the order is sound.
        lateinit var sheet: Dialog
        val lisensi = Pro.sekarang()

        val judul = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        judul.addView(teks("Selancar Pro", 21f, buih, true))
        judul.addView(pita().apply { textSize = 12f }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8) })
        tambah(b, judul)

        // Any licence whose source is neither trial ("uji") nor temporary ("sementara") counts as
        // permanent and gets the short success screen with no purchase options.
        if (lisensi != null && lisensi.sumber != "uji" && lisensi.sumber != "sementara") {
            // lisensi permanen: cukup kartu sukses + tombol tutup
            tambah(b, sukses("Selancar Pro aktif", "Semua kualitas terbuka di HP ini, selamanya."), atas = 14)
            tambah(b, tombol("Tutup", false) { sheet.dismiss() }, atas = 16)
            sheet = lembar(b); sheet.show()
            return
        }

        // — keunggulan Pro — daftar bercentang ✓
        val blokBonus = kolom()
        listOf("Video HD: 720p, 1080p, dan lebih tinggi",
               "Sekali bayar, berlaku selamanya di HP ini",
               "Semua fitur lain tetap gratis: bebas iklan, pemutar, tab",
               "Pembaruan gratis, tanpa iklan"
        ).forEach { item ->
            val baris = LinearLayout(activity)
            val centang = teks("✓", 12f, laut, true).apply {
                gravity = Gravity.CENTER; background = latar(ombak, 10)
            }
            baris.addView(centang, LinearLayout.LayoutParams(dp(20), dp(20)).apply { rightMargin = dp(10); topMargin = dp(1) })
            baris.addView(teks(item, 14.5f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            tambah(blokBonus, baris, atas = 8)
        }
        tambah(b, blokBonus, atas = 6)

        // Reaching here with a licence means it is trial or temporary, so the expiry time is
        // shown; with no licence this line is skipped.
        if (lisensi != null) {
            val ket = if (lisensi.sumber == "uji")
                "Sedang mencoba Pro sampai ${jam(lisensi.sampai)}."
            else "Pro sementara aktif sampai ${jam(lisensi.sampai)} sambil admin mengecek pembayaranmu."
            tambah(b, teks(ket, 13f, ombak), atas = 12)
        }

        // — harga — (nilai dari server, 45000 bila tidak ada)
        val harga = d?.optInt("harga", 45000) ?: 45000
        val barisHarga = LinearLayout(activity).apply { gravity = Gravity.BOTTOM }
        // With a default locale that groups with commas, 45000 formats as "45,000" and then
        // becomes "45.000"; the replace turns commas into dots.
        barisHarga.addView(teks("Rp ${"%,d".format(harga).replace(',', '.')}", 30f, buih, true))
        barisHarga.addView(teks("sekali bayar · per perangkat", 12.5f, redup), LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8); bottomMargin = dp(6) })
        tambah(b, barisHarga, atas = 14)

        // — promo (blok bergaris putus senja) —
        d?.optJSONObject("promo")?.takeIf { it.optBoolean("aktif") }?.let { promo ->
            val blokPromo = kolom()
            blokPromo.background = latar(Color.parseColor("#14FFC371"), 14, senja, 1, putus = true)
            blokPromo.setPadding(dp(14), dp(12), dp(14), dp(14))
            // A missing total shows 5, and a missing remaining count shows 0, since optInt
            // defaults to 0.
            val tot = promo.optInt("total", 5)
            tambah(blokPromo, teks("PROMO: GRATIS untuk $tot orang pertama — sisa ${promo.optInt("sisa")}", 14f, senja, true))
            tambah(blokPromo, teks("Pro selamanya, tanpa bayar. Sekali ketuk.", 13f, redup), atas = 4)
            tambah(blokPromo, tombol("Klaim Pro gratis", true) {
                // On success the current sheet is closed and a confirmation dialog calls
                // setelahAktif; on failure kerja shows a toast and the sheet stays open.
                kerja(sheet, "Mengklaim…", { Pro.klaimPromo() }) { berhasil(sheet, "Selancar Pro GRATIS aktif selamanya. Terima kasih sudah jadi pengguna pertama!", setelahAktif) }
            }.apply { background = latar(senja); setTextColor(Color.parseColor("#3A2200")) }, atas = 12)
            tambah(b, blokPromo, atas = 14)
        }

        // — bayar QRIS —
        val pesanan = d?.optJSONObject("pesanan")
        // label berbeda bila sudah ada pesanan yang belum dibayar
        val label = if (pesanan != null && pesanan.optString("status") == "baru") "Lanjutkan bayar QRIS" else "Bayar dengan QRIS"
        tambah(b, tombol(label, true) {
            // Reusing skips the network and opens the payment sheet straight from the stored order
            // JSON.
            if (pesanan != null && pesanan.optString("status") == "baru" && pesanan.has("svg")) {
                sheet.dismiss(); bayar(pesanan, setelahAktif)
            } else kerja(sheet, "Membuat QRIS…", { Pro.pesan() }) { p -> sheet.dismiss(); bayar(p, setelahAktif) }
        }, atas = 14)

        // — uji coba Pro 1 hari, tombol bergaris putus senja —
        if (d?.optBoolean("ujiTersedia") == true)
            tambah(b, teks("✨ Coba Pro gratis 1 hari", 15f, senja, true).apply {
                gravity = Gravity.CENTER; minHeight = dp(48)
                background = latar(0, 14, senja, 2, putus = true)
                setOnClickListener {
                    kerja(sheet, "Mengaktifkan…", { Pro.uji() }) { berhasil(sheet, "Selamat mencoba! Semua kualitas terbuka selama 1 hari.", setelahAktif) }
                }
            }, atas = 10)

        // — kode hadiah (bidang + "Aktifkan") —
        val kode = EditText(activity).apply {
            hint = "SELANCAR-XXXX-XXXX"; setHintTextColor(Color.parseColor("#55707F"))
            // The cap-characters flag only asks the keyboard for upper case; the typed text is
            // sent as entered, after trimming.
            setTextColor(buih); textSize = 14f; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            setSingleLine(true)
            background = latar(0, 12, garis); setPadding(dp(12), dp(12), dp(12), dp(12))
        }
        val barisKode = LinearLayout(activity)
        barisKode.addView(kode, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        barisKode.addView(teks("Aktifkan", 14f, ombak, true).apply {
            gravity = Gravity.CENTER; background = latar(laut2, 12, ombak); setPadding(dp(14), dp(12), dp(14), dp(12))
            setOnClickListener {
                val k = kode.text.toString().trim()
                // Codes shorter than 6 characters after trimming are rejected locally with a
                // toast, and no request is made.
                if (k.length < 6) { Toast.makeText(activity, "Masukkan kode hadiah dulu", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                kerja(sheet, "Memeriksa kode…", { Pro.aktifkan(k) }) {
                    berhasil(sheet, "Kode diterima — Selancar Pro aktif.", setelahAktif)
                }
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8) })
        tambah(b, barisKode, atas = 12)

        // The connection note is prepended to the footer only when the status fetch failed.
        val galatTeks = if (galat != null) "Belum tersambung ke server — cek internet, lalu buka lagi. " else ""
        // Only the first 8 characters of the device ID are shown; take returns the whole ID if it
        // is shorter.
        val id = Pro.idPerangkat.take(8)
        tambah(b, teks("${galatTeks}Punya kode hadiah? Masukkan di atas. Tanpa Pro, Selancar tetap gratis dipakai: video sampai 480p. ID perangkat: $id", 12f, redup), atas = 10)
        tambah(b, tombol("Tutup", false) { sheet.dismiss() }, atas = 12)
        sheet = lembar(b)
        sheet.show()
    }

    // =====================================================================================
    //  Lembar pembayaran QRIS — gambar QR, nominal besar, langkah bernomor, dan tombol aksi.
    // =====================================================================================
    private fun bayar(pesanan: JSONObject, setelahAktif: (() -> Unit)?) {
        val b = kolom()
        lateinit var sheet: Dialog
        val kode = pesanan.optString("kode")
        // Formatted the same way as the price in tampilPro; optInt gives 0 if the order has no
        // amount.
        val nominal = "%,d".format(pesanan.optInt("nominal")).replace(',', '.')

        val judul = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        judul.addView(teks("Bayar Selancar Pro", 21f, buih, true))
        judul.addView(teks("QRIS", 12f, laut, true).apply { background = latar(buih, 6); setPadding(dp(8), dp(2), dp(8), dp(2)) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8) })
        tambah(b, judul)

        val svg = pesanan.optString("svg")
        // If decoding the svg yields null, the QR image is left out and "Simpan QR" does nothing.
        val qr = GambarQr.bitmap(svg)
        qr?.let { bmp ->
            b.addView(ImageView(activity).apply {
                setImageBitmap(bmp); background = latar(Color.WHITE); setPadding(dp(10), dp(10), dp(10), dp(10)); adjustViewBounds = true
            }, LinearLayout.LayoutParams(dp(230), dp(230)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(14) })
        }
        tambah(b, teks("Bayar tepat (nominal unik, sudah terisi otomatis)", 12f, redup).apply { gravity = Gravity.CENTER }, atas = 10)
        tambah(b, teks("Rp $nominal", 30f, buih, true).apply { gravity = Gravity.CENTER }, atas = 2)
        tambah(b, teks("Pesanan $kode · QRIS Studio Contoh", 12f, redup).apply { gravity = Gravity.CENTER }, atas = 2)

        // trimIndent removes the shared leading indentation, so the steps render flush left; the
        // amount is interpolated into step 3.
        val langkah = """
        1. Ketuk Simpan QR (masuk ke Galeri).
        2. Buka GoPay, DANA, OVO, ShopeePay, atau m-banking → Bayar/Scan → pilih gambar dari galeri.
        3. Pastikan nominal Rp $nominal, lalu bayar.""".trimIndent()
        tambah(b, teks(langkah, 13.5f), atas = 12)

        val barisAksi = LinearLayout(activity)
        barisAksi.addView(tombol("Simpan QR", false) { qr?.let { simpanQr(it, kode) } },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(10) })
        barisAksi.addView(tombol("Saya sudah bayar", true) {
            // Claims payment for this order code; the server reply decides which thank-you text is
            // shown.
            kerja(sheet, "Memeriksa…", { Pro.sudahBayar(kode) }) { st: JSONObject ->
                val wa = st.optString("wa")
                sheet.dismiss()
                // Any status other than "lunas" gets the temporary 2×24-hour text.
                val lunas = st.optString("status") == "lunas"
                val isi = if (lunas) "Pembayaran sudah dikonfirmasi — Selancar Pro aktif selamanya."
                else "Selancar Pro langsung aktif 2×24 jam sambil admin mengecek pembayaranmu, lalu jadi permanen."
                AlertDialog.Builder(activity, R.style.Dialog).setTitle("Terima kasih!").setMessage(isi)
                    .setPositiveButton("Lanjut") { _, _ -> setelahAktif?.invoke() }
                    .also { ab ->
                        if (wa.startsWith("https://")) ab.setNeutralButton("Kabari admin (WA)") { _, _ ->
                            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(wa))) }
                            setelahAktif?.invoke()
                        }
                    }
                    .show()
            }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f))
        tambah(b, barisAksi, atas = 14)
        tambah(b, teks("Sesudah kamu ketuk Saya sudah bayar, Pro langsung aktif 2×24 jam sambil admin mengecek pembayaranmu, lalu jadi permanen. Kalau pembayarannya tidak ditemukan, Selancar kembali ke versi gratis.", 12f, redup), atas = 12)
        // Going back calls pro again, which refetches status instead of reusing the old data.
        tambah(b, tombol("Kembali", false) { sheet.dismiss(); pro(setelahAktif) }, atas = 12)
        sheet = lembar(b)
        sheet.show()
    }

    /**
     * Writes the QR as a PNG into the shared image collection so payment apps can pick it from the
     * gallery; the outcome is reported in a long toast.
     */
    private fun simpanQr(bmp: Bitmap, kode: String) {
        val ok = runCatching {
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "QRIS-Selancar-$kode.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // RELATIVE_PATH exists only from Android 10 (Q), so older versions use the default
                // image location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Selancar")
            }
            // A null URI from insert is turned into an exception so it ends up in the failure
            // toast.
            val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                ?: error("galeri menolak")
            // PNG is lossless, so the quality value 100 has no effect on it; use closes the stream
            // even if compress throws.
            activity.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        Toast.makeText(activity, ok.fold({ "QR tersimpan di Galeri (Pictures/Selancar)" },
            { "Gagal menyimpan QR: ${it.message}. Tangkap layar saja." }), Toast.LENGTH_LONG).show()
    }

    // =====================================================================================
    //  Kartu sukses di dalam lembar: ikon ✓ berlatar aksen + judul tebal + sub redup.
    // =====================================================================================
    private fun sukses(judul: String, sub: String) = LinearLayout(activity).apply {
        // Success card used by tampilPro for permanent licences: a 30dp check circle beside a
        // title and subtitle.
        gravity = Gravity.CENTER_VERTICAL
        background = latar(Color.parseColor("#1F2EC4B6"), 14, ombak)
        setPadding(dp(14), dp(12), dp(14), dp(12))
        addView(teks("✓", 16f, laut, true).apply { gravity = Gravity.CENTER; background = latar(ombak, 15) },
            LinearLayout.LayoutParams(dp(30), dp(30)).apply { rightMargin = dp(12) })
        addView(kolom().apply { addView(teks(judul, 15f, buih, true)); addView(teks(sub, 12.5f, redup)) })
    }

    /** Tanggal+jam kedaluwarsa Pro ("aktif sampai …"). */
    private fun jam(detik: Long) =
        SimpleDateFormat("d MMM HH.mm", Locale("id")).format(Date(detik * 1000))

    /** Jalankan [op] di thread latar, lalu [lanjut] di UI thread; galat ditampilkan sebagai toast. */
    private inline fun <T> kerja(dialog: Dialog, pesan: String, crossinline op: () -> T, crossinline lanjut: (T) -> Unit) {
        // The progress toast is shown on the caller's (UI) thread and cancelled once the result
        // arrives.
        val t = Toast.makeText(activity, pesan, Toast.LENGTH_SHORT); t.show()
        // op and lanjut are crossinline because they are called inside the Thread and
        // runOnUiThread lambdas, not directly in this inline body.
        Thread {
            val r = runCatching { op() }
            activity.runOnUiThread {
                t.cancel()
                // Success calls lanjut on the UI thread; failure shows the exception message, or a
                // generic retry text if it has none.
                r.fold({ lanjut(it) }, { Toast.makeText(activity, it.message ?: "Gagal. Coba lagi.", Toast.LENGTH_LONG).show() })
            }
        }.start()
    }

    /**
     * Closes the sheet that started the action, then confirms with a dialog.
     */
    private fun berhasil(dialog: Dialog, pesan: String, setelahAktif: (() -> Unit)?) {
        dialog.dismiss()
        // setelahAktif runs on "Lanjut" and on cancel by back press or outside tap, so the caller
        // resumes either way.
        AlertDialog.Builder(activity, R.style.Dialog)
            .setTitle("Selancar Pro aktif").setMessage(pesan)
            .setPositiveButton("Lanjut") { _, _ -> setelahAktif?.invoke() }
            .setOnCancelListener { setelahAktif?.invoke() }.show()
    }
}
