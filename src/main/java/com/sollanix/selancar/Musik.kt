/*
 * Shows the phone's audio library as a scrollable list, either as single songs or as folder,
 * artist or album groups, and starts playback from it. After the permission check, muat reads the
 * songs on a background thread with bacaLagu and stores them in semua. Every change to tab,
 * kelompokTerbuka or cari must be followed by segarkan, which rebuilds the rows from those four
 * fields and hands them to the adapter. Tapping a song sends the visible list to Putar.putarDaftar
 * and opens SedangDiputar. Tapping a group stores it in kelompokTerbuka. The back button unwinds
 * the search first, then the open group, and only then closes the screen.
 */
package com.sollanix.selancar

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Pustaka musik di HP. Daftar lagu dibaca dari MediaStore (disaring lewat
 * [PustakaMusik.layak]), lalu difilter/dikelompokkan di [PustakaMusik].
 *
 * Ketuk lagu → daftar dikirim ke [Putar.putarDaftar], lalu buka [SedangDiputar].
 */
class Musik : AppCompatActivity() {

    // baris bisa lagu (dari daftar tampil) atau header kelompok (folder/penyanyi/album)
    private class Baris(val lagu: Media? = null, val kelompok: Pair<String, List<Media>>? = null)

    /**
     * The tab number selects the chip to highlight and the grouping key in segarkan. It also
     * indexes the label list there, so it must stay within 0..3, matching the four chips added in
     * onCreate.
     */
    private var tab = 0                       // 0 semua · 1 folder · 2 penyanyi · 3 album
    /**
     * When set, first is the title shown in the header and second is the song list that tampilLagu
     * uses instead of the sorted full library.
     */
    private var kelompokTerbuka: Pair<String, List<Media>>? = null
    /**
     * Written only on the UI thread, inside the runOnUiThread callback in muat, so segarkan never
     * reads a half-built list.
     */
    private var semua: List<Media> = emptyList()
    private var cari: String = ""

    private lateinit var adaptor: Adaptor
    private lateinit var ket: TextView
    private lateinit var kosong: TextView
    private lateinit var judul: TextView
    private lateinit var chip: LinearLayout
    private lateinit var kolomCari: EditText
    private lateinit var mini: MiniPemutar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.musik)
        // Pads the root view so the content clears the system bars, the display cutout and the
        // keyboard.
        Musik.sisipkanInset(findViewById(R.id.akarMusik))

        ket = findViewById(R.id.mKet)
        kosong = findViewById(R.id.mKosong)
        judul = findViewById(R.id.mJudul)
        chip = findViewById(R.id.mChip)
        kolomCari = findViewById(R.id.mCari)

        adaptor = Adaptor()
        findViewById<RecyclerView>(R.id.mDaftar).apply {
            layoutManager = LinearLayoutManager(this@Musik)
            adapter = adaptor
        }

        // chip kategori
        listOf("Semua lagu", "Folder", "Penyanyi", "Album").forEachIndexed { i, nama ->
            val v = TextView(this).apply {
                text = nama
                textSize = 13f
                setPadding(dp(14), dp(8), dp(14), dp(8))
                setBackgroundResource(R.drawable.chip)
                // Switching the category always closes any open group, so the new tab starts at
                // its top level.
                setOnClickListener { tab = i; kelompokTerbuka = null; segarkan() }
            }
            chip.addView(v, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(8) })
        }

        // Routed through the dispatcher so the on-screen back arrow gets the same step-by-step
        // unwinding as the system back key.
        findViewById<View>(R.id.mKembali).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        findViewById<View>(R.id.mTombolCari).setOnClickListener { aturCari(kolomCari.visibility != View.VISIBLE) }
        kolomCari.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            // Each keystroke refilters the list, including the setText("") done by
            // aturCari(false), which resets cari to empty.
            override fun afterTextChanged(s: Editable?) { cari = s?.toString().orEmpty(); segarkan() }
        })

        // Plays whatever is currently visible, starting at its first song; putar does nothing if
        // the list is empty.
        findViewById<View>(R.id.mPutarSemua).setOnClickListener { putar(tampilLagu(), 0, acak = false) }
        findViewById<View>(R.id.mAcak).setOnClickListener { putar(tampilLagu(), 0, acak = true) }

        mini = MiniPemutar(this, findViewById(R.id.mini))
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // bersihkan filter/navigasi dulu, baru keluar layar
                if (kolomCari.visibility == View.VISIBLE) { aturCari(false); return }
                // An open group is closed before the screen is allowed to finish.
                if (kelompokTerbuka != null) { kelompokTerbuka = null; segarkan(); return }
                finish()
            }
        })

        // The result callback of izin calls muat without looking at the grant result, and muat
        // checks the permission again itself.
        if (checkSelfPermission(izinPerlu) == PackageManager.PERMISSION_GRANTED) muat()
        else izin.launch(izinPerlu)
    }

    override fun onStart() { super.onStart(); mini.mulai() }
    override fun onStop() { mini.berhenti(); super.onStop() }
    /**
     * Converts dp to pixels and truncates, for example 14 dp at density 2.75 gives 38.5, which
     * becomes 38.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    /** Buka/tutup bilah pencarian — dari tombol cari atau tombol kembali. */
    private fun aturCari(buka: Boolean) {
        kolomCari.visibility = if (buka) View.VISIBLE else View.GONE
        judul.visibility = if (buka) View.GONE else View.VISIBLE
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (buka) {
            kolomCari.requestFocus()
            imm.showSoftInput(kolomCari, 0)     // munculkan keyboard biar tinggal ngetik
        } else {
            // Clearing the text fires afterTextChanged, so closing the bar also resets the filter
            // and refreshes the list.
            kolomCari.setText("")               // tutup = bersihkan pencarian
            imm.hideSoftInputFromWindow(kolomCari.windowToken, 0)
        }
    }

    /** Android 13+ pakai READ_MEDIA_AUDIO; di bawahnya READ_EXTERNAL_STORAGE. */
    private val izinPerlu: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            android.Manifest.permission.READ_MEDIA_AUDIO
        else android.Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * The granted flag is ignored, because muat re-checks the permission and shows either the
     * songs or the prompt again.
     */
    private val izin = registerForActivityResult(ActivityResultContracts.RequestPermission()) { muat() }

    /** Kembali dari Setelan aplikasi: izin mungkin sudah diberikan di sana, jadi periksa dan muat lagi. */
    private val setelan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { muat() }

    private fun muat() {
        if (checkSelfPermission(izinPerlu) != PackageManager.PERMISSION_GRANTED) {
            kosong.text = "Selancar butuh izin \"Musik dan audio\" untuk melihat lagu di HP.\n\nKetuk di sini untuk mengizinkan."
            kosong.visibility = View.VISIBLE
            kosong.setOnClickListener {
                // kalau sistem tak lagi menampilkan permintaan izin, launch() diam saja —
                // arahkan ke Setelan aplikasi supaya bisa diaktifkan manual
                if (shouldShowRequestPermissionRationale(izinPerlu)) izin.launch(izinPerlu)
                else setelan.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            }
            return
        }
        kosong.text = "Membaca lagu di HP…"; kosong.visibility = View.VISIBLE
        // The MediaStore query runs off the main thread, and only the finished list is handed back
        // to the UI thread.
        Thread {
            val hasil = bacaLagu(this)
            runOnUiThread { semua = hasil; segarkan() }
        }.start()
    }

    private fun tampilLagu(): List<Media> {
        // Only the full library is sorted by lowercase title; an open group keeps the order that
        // PustakaMusik.kelompok gave it.
        val basis = kelompokTerbuka?.second ?: semua.sortedBy { it.judul.lowercase() }
        return basis.filter { PustakaMusik.cocok(it, cari) }
    }

    private fun segarkan() {
        // highlight chip
        for (i in 0 until chip.childCount) {
            val c = chip.getChildAt(i) as TextView
            c.isSelected = i == tab
            c.setTextColor(getColor(if (i == tab) R.color.laut else R.color.buih))
        }
        judul.text = kelompokTerbuka?.first ?: "Musik"

        // banner putar-semua/acak hanya di tab semua, kelompok terbuka, atau pencarian (bukan daftar kelompok)
        val tunjukkanAksi = tab == 0 || kelompokTerbuka != null || cari.isNotBlank()
        findViewById<View>(R.id.mAksi).visibility = if (tunjukkanAksi) View.VISIBLE else View.GONE

        val baris: List<Baris>
        if (tunjukkanAksi) {
            val lagu = tampilLagu()
            baris = lagu.map { Baris(lagu = it) }
            // Takes the names of the first three distinct folders of the whole library, in query
            // order, and uppercases them. For example, 12 visible songs and folders named a and b
            // give "12 LAGU · A, B".
            val sumber = if (kelompokTerbuka == null) " · " + semua.map { PustakaMusik.namaFolder(it.folder) }
                .distinct().take(3).joinToString(", ").uppercase() else ""
            ket.text = "${lagu.size} LAGU$sumber"
        } else {
            // The grouping key depends on the tab. Tab 3 reaches the else branch, and blank
            // artists or albums are gathered under a fixed placeholder name.
            val kelompok = PustakaMusik.kelompok(semua) { m ->
                when (tab) {
                    1 -> PustakaMusik.namaFolder(m.folder)
                    2 -> m.penyanyi.ifBlank { "Tak dikenal" }
                    else -> m.album.ifBlank { "Tanpa album" }
                }
            }
            baris = kelompok.map { Baris(kelompok = it) }
            // Index 0 of this label list is never read here, since tab 0 always takes the song
            // branch.
            ket.text = "${kelompok.size} " + listOf("", "FOLDER", "PENYANYI", "ALBUM")[tab]
        }
        adaptor.isi(baris)
        kosong.visibility = if (adaptor.itemCount == 0) View.VISIBLE else View.GONE
        // The empty message tells an empty library apart from a search or group that matched
        // nothing.
        if (adaptor.itemCount == 0) {
            kosong.text = if (semua.isEmpty())
                "Belum ada lagu di HP.\nLagu yang diunduh dengan \"Suara saja\" juga muncul di sini."
            else "Tak ada yang cocok."
        }
    }

    private fun putar(daftar: List<Media>, mulai: Int, acak: Boolean) {
        if (daftar.isEmpty()) return
        // The queue title names the open group, the search text, or the whole library, and is
        // followed by the song count.
        val origin = kelompokTerbuka?.first ?: (if (cari.isBlank()) "Semua musik" else "Pencarian \"$cari\"")
        Putar.putarDaftar(this, daftar, mulai, acak, "$origin · ${daftar.size} lagu")
        startActivity(Intent(this, SedangDiputar::class.java))
    }

    private inner class Adaptor : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var d: List<Baris> = emptyList()
        /**
         * Replaces the whole row list and rebinds every row; rows are not diffed.
         */
        fun isi(b: List<Baris>) { d = b; notifyDataSetChanged() }
        override fun getItemCount() = d.size
        override fun onCreateViewHolder(p: ViewGroup, j: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(p.context).inflate(R.layout.baris_lagu, p, false)) {}
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
            val v = h.itemView
            val b = d[i]
            val t = v.findViewById<TextView>(R.id.laguJudul)
            val k = v.findViewById<TextView>(R.id.laguKet)
            val dur = v.findViewById<TextView>(R.id.laguDurasi)
            val sampul = v.findViewById<ImageView>(R.id.laguSampul)

            // Each Baris fills exactly one of its two fields. Both branches set the text, the
            // color, the cover and the click listener, so a recycled row never keeps values from
            // its previous use.
            b.lagu?.let { m ->
                val sedang = Putar.kini()?.uri == m.uri
                t.text = m.judul
                t.setTextColor(getColor(if (sedang) R.color.ombak else R.color.buih))
                val penyanyi = m.penyanyi.ifBlank { "Tak dikenal" }
                val sub = listOf(penyanyi, PustakaMusik.namaFolder(m.folder)).joinToString(" · ")
                // Whatever text Posisi.teksLanjut returns is appended after a separator; a null
                // result adds nothing.
                val lanjut = Posisi.teksLanjut(m.uri, false)?.let { " · $it" } ?: ""
                k.text = sub + lanjut
                dur.text = teksWaktu(m.durasi)
                Sampul.pasang(this@Musik, sampul, m.uri)    // gambar sampul album kalau ada
                v.setOnClickListener {
                    // The list is read again at tap time, and the tapped song's index in it is
                    // where playback starts.
                    val daftar = tampilLagu()
                    putar(daftar, daftar.indexOf(m), acak = false)
                }
            }
            b.kelompok?.let { (nama, lagu) ->
                t.text = nama
                t.setTextColor(getColor(R.color.buih))
                k.text = "${lagu.size} lagu"
                dur.text = ""
                Sampul.pasang(this@Musik, sampul, lagu.first().uri)  // sampul dari lagu pertama
                // Opening a group stores the whole pair, so the header title and the song list
                // come from the same group.
                v.setOnClickListener { kelompokTerbuka = b.kelompok; segarkan() }
            }
        }
    }

    companion object {
        /**
         * Inset sistem (status/navigasi bar, potongan layar, keyboard) dipasang sebagai
         * padding [v] agar isi tak tertutup.
         */
        fun sisipkanInset(v: View) {
            // The combined insets become the view's padding, including the keyboard, so the bottom
            // padding grows while the keyboard is shown. Returning CONSUMED stops child views from
            // applying the insets again.
            ViewCompat.setOnApplyWindowInsetsListener(v) { x, ins ->
                val bar = ins.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.displayCutout()
                        or WindowInsetsCompat.Type.ime()
                )
                x.setPadding(bar.left, bar.top, bar.right, bar.bottom)
                WindowInsetsCompat.CONSUMED
            }
        }

        /** Baca audio dari MediaStore, lalu buang yang tak layak lewat [PustakaMusik.layak]. */
        fun bacaLagu(c: Context): List<Media> {
            val koleksi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                // From Android Q onward, the collection URI is built for the external volume;
                // older versions use the fixed external content URI.
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            else @Suppress("DEPRECATION") MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val proyeksi = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Audio.Media.RELATIVE_PATH
                else MediaStore.Audio.Media.DATA
            )
            val hasil = mutableListOf<Media>()
            // runCatching drops any error from the query or the cursor and returns whatever songs
            // were collected up to that point.
            runCatching {
                c.contentResolver.query(koleksi, proyeksi, null, null, null)?.use { cur ->
                    while (cur.moveToNext()) {
                        // Column indexes follow the proyeksi order: 0 is the id, 1 the title, 2
                        // the artist, 3 the album, 4 the duration and 5 the path.
                        val dur = cur.getLong(4)
                        val path = cur.getString(5).orEmpty()
                        val folder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) path
                        else path.substringBeforeLast('/').substringAfter("/0/", path)
                        // Tracks are filtered here by folder and duration before any Media object
                        // is created.
                        if (!PustakaMusik.layak(folder, dur)) continue
                        hasil.add(Media(
                            uri = ContentUris.withAppendedId(koleksi, cur.getLong(0)).toString(),
                            judul = cur.getString(1) ?: "Tanpa judul",
                            penyanyi = cur.getString(2)?.takeIf { it != "<unknown>" } ?: "",
                            album = cur.getString(3) ?: "",
                            folder = folder,
                            durasi = dur
                        ))
                    }
                }
            }
            return hasil
        }
    }
}
