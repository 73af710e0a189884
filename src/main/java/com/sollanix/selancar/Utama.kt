package com.sollanix.selancar

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.concurrent.thread
import kotlin.math.abs
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView

/**
 * Layar utama peramban: bilah alamat, satu GeckoView yang bergantian memegang sesi tiap tab,
 * pengalih tab, kabar, spanduk pembaruan, dan tombol unduh video yang bisa digeser.
 */
class Utama : AppCompatActivity() {

    private val app get() = application as Selancar

    /** Daftar tab, urut seperti di pengalih. */
    val tabs = ArrayList<Tab>()
    /** Tab yang sedang tampil di [layar]. */
    lateinit var aktif: Tab
        private set

    val layar: GeckoView by lazy { findViewById(R.id.layar) }
    val pengalih: View by lazy { findViewById(R.id.pengalih) }
    private val bilah: View by lazy { findViewById(R.id.bilah) }
    private val alamat: AutoCompleteTextView by lazy { findViewById(R.id.alamat) }
    private val kembali: View by lazy { findViewById(R.id.kembali) }
    private val maju: View by lazy { findViewById(R.id.maju) }
    private val kemajuan: ProgressBar by lazy { findViewById(R.id.kemajuan) }
    private val gembok: View by lazy { findViewById(R.id.gembok) }
    private val perisai: View by lazy { findViewById(R.id.perisai) }
    private val jumlah: TextView by lazy { findViewById(R.id.jumlah) }
    private val jumlahTab: TextView by lazy { findViewById(R.id.jumlahTab) }
    private val pengalihJumlah: TextView by lazy { findViewById(R.id.pengalihJumlah) }
    private val tombolUnduh: View by lazy { findViewById(R.id.tombolUnduh) }
    private val kabar: View by lazy { findViewById(R.id.kabar) }
    private val pembaruan: View by lazy { findViewById(R.id.pembaruan) }
    private val pembaruanTeks: TextView by lazy { findViewById(R.id.pembaruanTeks) }
    private val pembaruanTombol: TextView by lazy { findViewById(R.id.pembaruanTombol) }
    private lateinit var pengalihTab: PengalihTab

    private val simpanan get() = getSharedPreferences("tab", MODE_PRIVATE)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        app.mulai()
        Pro.init(this)
        Pro.segarkanDiLatar(runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "")
        Pengunduh.pasang(this)
        // SaranAlamat reads only the copy in memory, so the history is loaded here, off the main thread.
        thread { Riwayat.muat(applicationContext) }
        setContentView(R.layout.utama)
        Musik.sisipkanInset(findViewById(R.id.akar))

        alamat.setAdapter(SaranAlamat(this))
        alamat.setOnEditorActionListener { _, _, e ->
            // A hardware Enter arrives twice (down and up); only the down loads, both are consumed.
            if (e == null || e.action == KeyEvent.ACTION_DOWN) buka(alamat.text.toString())
            true
        }
        alamat.setOnItemClickListener { _, _, _, _ -> buka(alamat.text.toString()) }
        // Leaving the field without going anywhere puts the tab's address back.
        alamat.setOnFocusChangeListener { _, ada -> if (!ada) perbaruiBilah() }
        kembali.setOnClickListener { aktif.sesi.goBack() }
        maju.setOnClickListener { aktif.sesi.goForward() }
        findViewById<View>(R.id.menu).setOnClickListener { bukaMenu(it) }
        findViewById<View>(R.id.pengalihMenu).setOnClickListener { bukaMenu(it) }
        findViewById<View>(R.id.tombolTab).setOnClickListener { bukaPengalih() }
        findViewById<View>(R.id.pengalihBaru).setOnClickListener { tabBaru(Selancar.beranda()) }
        pengalihTab = PengalihTab(findViewById(R.id.kisiTab), { tabs }, { aktif }, ::pilih, ::tutupTab)
        Seret.pasang(tombolUnduh, "tombolUnduh")
        tombolUnduh.setOnClickListener { unduhVideo() }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    aktif.bisaKembali -> aktif.sesi.goBack()
                    pengalih.visibility == View.VISIBLE -> pengalih.visibility = View.GONE
                    // Disabled for one dispatch so the system's own back (leave) runs.
                    else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
                }
            }
        })

        app.saatUblockSiap { it.setTabDelegate(UtamaTabDelegate(this)) }
        pulihkanTab()
        // A recreated activity still holds its old intent; its address is already among the saved tabs.
        if (state == null) bukaIntent(intent)
        if (tabs.isEmpty()) tabBaru(Selancar.beranda())

        thread {
            Pembaruan.bersihkanLama(this)
            Pembaruan.periksa(this, false)
            Pembaruan.perluBanner(this)?.let { v -> runOnUiThread { tampilPembaruan(v) } }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        bukaIntent(intent)
    }

    // Page addresses and titles change without a save of their own, so the list is written on leaving.
    override fun onStop() { simpanTab(); super.onStop() }

    override fun onDestroy() {
        ikutiPembaruan?.let { Pengunduh.lepas(it) }
        // The sessions belong to this activity; the next one restores its tabs from the saved list.
        tabs.forEach { it.sesi.close() }
        super.onDestroy()
    }

    /** Alamat http(s) dari ACTION_VIEW dibuka di tab baru. */
    private fun bukaIntent(i: Intent?) {
        val u = i?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString ?: return
        if (u.startsWith("http://") || u.startsWith("https://")) tabBaru(u)
    }

    // ---- tab ----

    /** Sesi baru dengan delegasi tab ini; dibuka pada runtime saat dimuat atau saat pertama tampil. */
    private fun siapkan(t: Tab): Tab {
        val s = t.sesi
        s.navigationDelegate = UtamaNavigationDelegate(t, this)
        s.progressDelegate = UtamaProgressDelegate(t, this)
        s.contentDelegate = UtamaContentDelegate(t, this)
        s.promptDelegate = Prompt(this)
        // Each session has its own action delegate, so each tab gets its own blocked count.
        app.saatUblockSiap { ext -> s.webExtensionController.setActionDelegate(ext, UtamaActionDelegate(t, this)) }
        return t
    }

    /**
     * Tab baru di ujung daftar. [url] null = sesi yang diserahkan ke Gecko (popup, tab ekstensi),
     * yang memuatnya sendiri. [induk] disimpan sebagai id, pengganti bila tab ini ditutup.
     */
    fun tabBaru(url: String?, pilih: Boolean = true, induk: Tab? = null, popup: Boolean = false): Tab {
        val t = siapkan(Tab(GeckoSession()))
        t.induk = induk?.id
        t.popup = popup
        t.sesi.open(app.runtime)
        tabs.add(t)
        // The url is set now so the tab is saved even before its first location report.
        if (url != null) { t.url = url; t.sesi.loadUri(url) }
        if (pilih) this.pilih(t) else { pengalihTab.segarkan(); perbaruiBilah(); simpanTab() }
        return t
    }

    /** Tampilkan [t] di layar dan tutup pengalih. */
    fun pilih(t: Tab) {
        tampilkan(t)
        pengalih.visibility = View.GONE
    }

    private fun tampilkan(t: Tab) {
        if (::aktif.isInitialized && aktif !== t) aktif.sesi.setActive(false)
        aktif = t
        // Restored tabs open and load only when first shown.
        if (!t.sesi.isOpen) t.sesi.open(app.runtime)
        layar.releaseSession()
        layar.setSession(t.sesi)
        t.sesi.setActive(true)
        if (t.tertunda) { t.tertunda = false; t.sesi.loadUri(t.url) }
        pengalihTab.segarkan()
        perbaruiBilah()
        simpanTab()
    }

    /** Tutup [t]; bila ia yang tampil, penggantinya induknya atau tab sebelumnya. Tab terakhir diganti beranda. */
    fun tutupTab(t: Tab) {
        val i = tabs.indexOf(t)
        if (i < 0) return
        val ganti = AturTab.penggantiSesudahTutup(tabs.map { it.id }, i, t.induk)
        tabs.removeAt(i)
        // The switcher stays open after a swipe, so the replacement is shown without closing it.
        if (t === aktif) { if (ganti < 0) tabBaru(Selancar.beranda()) else tampilkan(tabs[ganti]) }
        t.sesi.close()
        pengalihTab.segarkan()
        perbaruiBilah()
        simpanTab()
    }

    fun simpanTab() {
        val daftar = tabs.map { TabTersimpan(it.id, it.url, it.judul, it.popup, it.induk) }
        simpanan.edit().putString("daftar", AturTab.keJson(daftar, tabs.indexOf(aktif))).apply()
    }

    private fun pulihkanTab() {
        val (daftar, i) = AturTab.dariJson(simpanan.getString("daftar", null))
        for (s in daftar) tabs.add(siapkan(Tab(GeckoSession(), s.id)).apply {
            url = s.url; judul = s.judul; popup = s.popup; induk = s.induk; tertunda = true
        })
        tabs.getOrNull(i)?.let(::pilih)
    }

    /** Gambar layar tab yang tampil, untuk kartunya di pengalih. */
    fun ambilGambar(t: Tab) {
        // The result may complete off the main thread, and the grid must be touched on it.
        layar.capturePixels().accept({ bm -> runOnUiThread { t.gambar = bm; pengalihTab.segarkan() } })
    }

    private fun bukaPengalih() {
        ambilGambar(aktif)
        pengalih.visibility = View.VISIBLE
        pengalihTab.segarkan()
        pengalihTab.tampakkanAktif()
    }

    // A sideways fling anywhere on the bar, the address field included, moves to the next tab.
    private val geser by lazy {
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                if (abs(vx) < 2 * abs(vy)) return false
                AturTab.tetangga(tabs.indexOf(aktif), tabs.size, vx < 0)?.let { pilih(tabs[it]) }
                return true
            }
        })
    }
    private val kotak = Rect()
    private var diBilah = false

    // The field takes its own touches, so the gesture is watched before they are handed out.
    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN)
            diBilah = !pengalih.isShown && bilah.isShown && bilah.getGlobalVisibleRect(kotak) && kotak.contains(e.rawX.toInt(), e.rawY.toInt())
        if (diBilah) geser.onTouchEvent(e)
        return super.dispatchTouchEvent(e)
    }

    // ---- bilah ----

    private fun buka(ketikan: String) {
        aktif.sesi.loadUri(keUrl(ketikan))
        alamat.dismissDropDown()
        alamat.clearFocus()
        getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(alamat.windowToken, 0)
    }

    /** Segarkan bilah dari tab yang tampil. */
    fun perbaruiBilah() {
        val t = aktif
        // Not while typing, or progress reports would overwrite what is being typed.
        if (!alamat.hasFocus()) alamat.setText(if (Selancar.adalahBeranda(t.url)) "" else t.url, false)
        kembali.isEnabled = t.bisaKembali
        maju.isEnabled = t.bisaMaju
        kemajuan.progress = t.kemajuan
        kemajuan.visibility = if (t.kemajuan >= 100) View.GONE else View.VISIBLE
        gembok.visibility = if (t.aman) View.VISIBLE else View.GONE
        perisai.visibility = if (t.diblokir.isEmpty()) View.GONE else View.VISIBLE
        jumlah.visibility = perisai.visibility
        jumlah.text = t.diblokir
        jumlahTab.text = tabs.size.toString()
        pengalihJumlah.text = "${tabs.size} tab"
        tombolUnduh.visibility = if (bilah.visibility == View.VISIBLE && SitusVideo.cocok(t.url)) View.VISIBLE else View.GONE
    }

    /** Layar penuh dari halaman: bilah dan bar sistem disembunyikan. */
    fun aturLayarPenuh(penuh: Boolean) {
        bilah.visibility = if (penuh) View.GONE else View.VISIBLE
        val c = WindowCompat.getInsetsController(window, window.decorView)
        if (penuh) c.hide(WindowInsetsCompat.Type.systemBars()) else c.show(WindowInsetsCompat.Type.systemBars())
        perbaruiBilah()
    }

    /**
     * Kabar dengan dua tombol: [label1] menjalankan [aksi1], [label2] menjalankan [aksi2]. Aksi
     * tombol kedua datang lebih dulu, urutan yang dipakai kabar tab latar ("Lihat", "Tutup").
     */
    fun tampilKabar(teks: String, label1: String, label2: String, aksi2: () -> Unit, aksi1: () -> Unit) {
        fun tombol(id: Int, label: String, aksi: () -> Unit) = findViewById<TextView>(id).let { b ->
            b.text = label
            b.setOnClickListener { kabar.visibility = View.GONE; aksi() }
        }
        findViewById<TextView>(R.id.kabarTeks).text = teks
        tombol(R.id.kabarAksi1, label1, aksi1)
        tombol(R.id.kabarAksi2, label2, aksi2)
        kabar.visibility = View.VISIBLE
    }

    // ---- menu ----

    private fun bukaMenu(jangkar: View) {
        val hemat = app.superHemat
        val butir = listOf<Pair<String, () -> Unit>>(
            "Unduhan" to { startActivity(Intent(this, DaftarUnduhan::class.java)) },
            "Musik" to { startActivity(Intent(this, Musik::class.java)) },
            "Selancar Pro" to { LembarPro(this).pro() },
            "Super hemat · ${Formatter.formatShortFileSize(this, Kuota.hariIni(this))} hari ini" to {
                app.superHemat = !hemat
                Toast.makeText(this, if (hemat) "Super hemat mati" else "Super hemat nyala", Toast.LENGTH_SHORT).show()
            },
            "Hapus riwayat" to {
                Riwayat.hapusSemua(this)
                Toast.makeText(this, "Riwayat dihapus", Toast.LENGTH_SHORT).show()
            },
            "Periksa pembaruan" to { periksaPembaruan() },
        )
        val m = PopupMenu(this, jangkar)
        // The item id is its index, so one listener serves all of them.
        butir.forEachIndexed { i, (teks, _) -> m.menu.add(0, i, i, teks) }
        m.menu.getItem(3).setCheckable(true).isChecked = hemat   // Super hemat
        m.setOnMenuItemClickListener { butir[it.itemId].second(); true }
        m.show()
    }

    private fun periksaPembaruan() = thread {
        // A forced check clears an ignored version, so perluBanner shows any newer one.
        val v = Pembaruan.periksa(this, paksa = true)
        val baru = Pembaruan.perluBanner(this)
        runOnUiThread {
            if (baru != null) tampilPembaruan(baru)
            else Toast.makeText(this, if (v == null) "Gagal memeriksa pembaruan" else "Selancar sudah versi terbaru",
                Toast.LENGTH_SHORT).show()
        }
    }

    // ---- unduh video ----

    private fun unduhVideo() {
        val url = aktif.url
        val situs = BerkasKuki.situsUntuk(url) ?: run { Pengunduh.unduhVideo(this, url); return }
        // mintaKuki waits up to 4 seconds for the extension, so the login check runs off the main thread.
        thread {
            val belum = BerkasKuki.belumMasuk(this, url)
            runOnUiThread {
                if (!belum) Pengunduh.unduhVideo(this, url)
                else tampilKabar("Masuk dulu ke ${BerkasKuki.nama(situs)} di Selancar agar videonya bisa diunduh",
                    "Unduh saja", "Tutup", {}, { Pengunduh.unduhVideo(this, url) })
            }
        }
    }

    // ---- pembaruan ----

    /** Pendengar tugas unduhan pembaruan yang sedang diikuti, bila ada. */
    private var ikutiPembaruan: ((Pengunduh.Tugas) -> Unit)? = null

    private fun tampilPembaruan(v: Pembaruan.Versi) {
        pembaruanTeks.text = "Selancar ${v.nama} tersedia" + v.catatan.takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()
        pembaruanTombol.text = "Perbarui"
        pembaruanTombol.setOnClickListener { unduhPembaruan(v) }
        findViewById<View>(R.id.pembaruanTutup).setOnClickListener {
            Pembaruan.abaikan(this, v)
            pembaruan.visibility = View.GONE
        }
        pembaruan.visibility = View.VISIBLE
    }

    private fun unduhPembaruan(v: Pembaruan.Versi) {
        pembaruanTombol.isEnabled = false
        Pembaruan.mulaiUnduh(v)
        val f: (Pengunduh.Tugas) -> Unit = { runOnUiThread { cekPembaruan(v) } }
        ikutiPembaruan = f
        Pengunduh.dengar(f)
        // A task that had already finished sends no further change.
        cekPembaruan(v)
    }

    /** Ikuti tugas pembaruan; setelah selesai, berkasnya dicocokkan dengan sha256 lalu dipasang. */
    private fun cekPembaruan(v: Pembaruan.Versi) {
        // Changes already posted may arrive after the end; only the first one past it acts.
        val f = ikutiPembaruan ?: return
        val t = Pembaruan.tugas(v) ?: return
        if (t.hidup && t.status != "selesai") {
            pembaruanTeks.text = "Mengunduh Selancar ${v.nama}… ${t.persen.toInt()}%"
            return
        }
        Pengunduh.lepas(f)
        ikutiPembaruan = null
        pembaruanTombol.isEnabled = true
        val uri = t.uri
        if (t.status != "selesai" || uri == null) { pembaruanTeks.text = "Unduhan pembaruan gagal"; return }
        pembaruanTeks.text = "Memeriksa berkas…"
        thread {
            val ok = Pembaruan.cocok(this, uri, v.sha256)
            // A broken file goes with its entry, as in bersihkanLama, so "Perbarui" downloads it anew.
            if (!ok) { runCatching { contentResolver.delete(Uri.parse(uri), null, null) }; Pengunduh.hapus(t) }
            runOnUiThread {
                if (!ok) { pembaruanTeks.text = "Berkas pembaruan rusak, unduh lagi"; return@runOnUiThread }
                // pasang may first open the install permission screen; the button then asks again.
                pembaruanTeks.text = "Selancar ${v.nama} siap dipasang"
                pembaruanTombol.text = "Pasang"
                pembaruanTombol.setOnClickListener { Pembaruan.pasang(this, uri) }
                Pembaruan.pasang(this, uri)
            }
        }
    }
}
