/*
 * Tests the browser's main screen Utama under Robolectric against a local server that answers
 * every path with a page titled "Hal <path>" and records the path. Helpers drive it like a user:
 * pergi types into the address bar and sends the Go action, muat waits for the active tab's title,
 * klik clicks and drains the main looper, and geser sends a synthetic swipe. Many steps call the
 * GeckoView delegates of the active session directly to act as engine events. The tests cover tab
 * restore, address suggestions, navigation indicators, the tab switcher, popups, error pages, page
 * dialogs, fullscreen, menu toggles and the download pill.
 */
package com.sollanix.selancar

import android.content.DialogInterface
import android.net.TrafficStats
import android.os.Looper
import android.os.SystemClock
import android.text.format.Formatter
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AlertPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.BeforeUnloadPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ButtonPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PopupPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse
import org.mozilla.geckoview.GeckoSession.PromptDelegate.TextPrompt
import org.mozilla.geckoview.WebExtension
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Layar utama peramban lewat Utama, dengan halaman dari server lokal (judul "Hal <jalur>"). */
@RunWith(RobolectricTestRunner::class)
class UtamaTest {
    private val diminta = CopyOnWriteArrayList<String>()
    /**
     * A single "/" route answers every path; handlers run on server threads, so the path list is
     * thread-safe.
     */
    private val server = serverUji("/" to { x ->
        diminta += x.requestURI.path
        kirim(x, "<html><title>Hal ${x.requestURI.path}</title></html>".toByteArray())
    })

    @After fun henti() = server.stop(0)

    /**
     * senyapkan is called before the activity is built.
     */
    private fun buka() = run { senyapkan(); Robolectric.buildActivity(Utama::class.java).setup() }
    /**
     * Runs every pending main-looper task, so click results and posted UI updates are visible.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private val Utama.alamat: AutoCompleteTextView get() = findViewById(R.id.alamat)
    private fun Utama.tampak(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Utama.klik(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Utama.pergi(teks: String) {
        alamat.requestFocus(); alamat.setText(teks); alamat.onEditorAction(EditorInfo.IME_ACTION_GO)
    }
    /**
     * Waits for the page title, because loading finishes on other threads.
     */
    private fun Utama.muat(jalur: String) { pergi(server.dasar + jalur); tunggu { aktif.judul == "Hal $jalur" } }
    private fun Utama.kartu(i: Int): View {
        val kisi = findViewById<RecyclerView>(R.id.kisiTab)
        // Waits until the RecyclerView has laid out a holder at position i.
        tunggu { kisi.findViewHolderForAdapterPosition(i) != null }
        return kisi.findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun Utama.popup(induk: Tab): Tab {
        // Acts as if the page asked for a new window; the URL only needs a host to appear in the
        // notice.
        induk.sesi.navigationDelegate!!.onNewSession(induk.sesi, "http://127.0.0.1:9/iklan")
        idle()
        // The popup is expected to be added as the last tab.
        return tabs.last()
    }

    /** Geseran cepat mendatar dari (x, y) sejauh dx, dikirim ke [tuju]. */
    private fun geser(tuju: (MotionEvent) -> Unit, x: Float, y: Float, dx: Float, dy: Float = 0f) {
        val t = SystemClock.uptimeMillis()
        // Event i is at time t + 10·i ms and at (x + dx·i/8, y + dy·i/8). For dx = −200, each step
        // moves 25 px over 80 ms in total: a fast fling.
        fun e(a: Int, i: Int) = MotionEvent.obtain(t, t + i * 10L, a, x + dx * i / 8, y + dy * i / 8, 0)
        tuju(e(MotionEvent.ACTION_DOWN, 0))
        for (i in 1..8) tuju(e(MotionEvent.ACTION_MOVE, i))
        tuju(e(MotionEvent.ACTION_UP, 8))
        // A second of looper time lets flings and animations settle before assertions.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    @Test fun mulaiDenganBerandaLaluTabDipulihkan() {
        val c = buka()
        var u = c.get()
        // A fresh start has one tab showing the home page, with an empty address bar.
        assertEquals(1, u.tabs.size)
        assertTrue(Selancar.adalahBeranda(u.aktif.url))
        assertEquals("", u.alamat.text.toString())
        u.muat("/satu")
        u.klik(R.id.tombolTab); u.klik(R.id.pengalihBaru)
        // Switching back to the first tab makes it the active tab saved before recreate.
        u.klik(R.id.tombolTab); u.kartu(0).performClick(); idle()

        c.recreate()
        u = c.get()
        assertEquals(2, u.tabs.size)
        assertSame(u.tabs[0], u.aktif)
        assertEquals(server.dasar + "/satu", u.alamat.text.toString())
        // The shown tab loads again; the other waits until it is shown.
        tunggu { diminta.count { it == "/satu" } == 2 }
        assertTrue(u.tabs[1].tertunda)
    }

    @Test fun alamatMemuatDanMenyarankanDariRiwayat() {
        val u = buka().get()
        val url = server.dasar + "/kucing"
        u.muat("/kucing")
        assertEquals(url, u.alamat.text.toString())
        assertEquals("Hal /kucing", Riwayat.salinan().first { it.url == url }.judul)
        u.pergi("")
        tunggu { Selancar.adalahBeranda(u.aktif.url) }
        assertEquals("", u.alamat.text.toString())

        u.alamat.requestFocus()
        // Typing a partial address without a scheme still matches the visited URL in history.
        u.alamat.setText("127.0.0.1:${server.address.port}/kuc")
        tunggu { u.alamat.adapter.count > 0 }
        assertEquals(url, (u.alamat.adapter.getItem(0) as Kunjungan).url)
        // Selects the first suggestion and completes, which loads it.
        u.alamat.showDropDown(); idle(); u.alamat.listSelection = 0; idle(); u.alamat.performCompletion()
        tunggu { u.aktif.url == url }
    }

    @Test fun navigasiKemajuanGembokDanPerisai() {
        val u = buka().get()
        u.muat("/a"); u.muat("/b")
        val kembali = u.findViewById<View>(R.id.kembali)
        val maju = u.findViewById<View>(R.id.maju)
        // After /a then /b, only back is enabled.
        assertTrue(kembali.isEnabled); assertFalse(maju.isEnabled)
        u.klik(R.id.kembali)
        tunggu { u.aktif.judul == "Hal /a" }
        assertTrue(maju.isEnabled)
        u.klik(R.id.maju)
        tunggu { u.aktif.judul == "Hal /b" }
        assertFalse(maju.isEnabled)
        // The system back action also steps back in page history.
        u.onBackPressedDispatcher.onBackPressed()
        tunggu { u.aktif.judul == "Hal /a" }

        assertFalse(u.tampak(R.id.kemajuan))
        val s = u.aktif.sesi
        // Progress below completion shows the bar.
        s.progressDelegate!!.onProgressChange(s, 40)
        assertTrue(u.tampak(R.id.kemajuan))
        s.progressDelegate!!.onSecurityChange(s, GeckoSession.ProgressDelegate.SecurityInformation(true))
        assertTrue(u.tampak(R.id.gembok))
        // The extension action's text becomes the shield count.
        UtamaActionDelegate(u.aktif, u).onBrowserAction((u.application as Selancar).ublock!!, s, WebExtension.Action("7"))
        assertTrue(u.tampak(R.id.perisai))
        assertEquals("7", u.findViewById<TextView>(R.id.jumlah).text.toString())
        // A new (plain http) page starts with no padlock and no count.
        u.muat("/c")
        // Loading a plain-http page clears progress, padlock and shield.
        assertFalse(u.tampak(R.id.kemajuan) || u.tampak(R.id.gembok) || u.tampak(R.id.perisai))
    }

    @Test fun tabBaruPengalihGeserDanTutup() {
        val u = buka().get()
        u.muat("/pertama")
        u.klik(R.id.tombolTab)
        assertTrue(u.tampak(R.id.pengalih))
        // Opening the switcher stores a thumbnail of the active tab.
        assertNotNull(u.aktif.gambar)
        u.klik(R.id.pengalihBaru)
        assertEquals(2, u.tabs.size)
        assertSame(u.tabs[1], u.aktif)
        assertFalse(u.tampak(R.id.pengalih))
        assertEquals("2", u.findViewById<TextView>(R.id.jumlahTab).text.toString())

        // A sideways fling on the bar moves to the neighbour tab.
        val r = android.graphics.Rect().also { u.findViewById<View>(R.id.bilah).getGlobalVisibleRect(it) }
        val y = r.exactCenterY()
        // Swiping left from the last tab leaves it active.
        geser(u::dispatchTouchEvent, 250f, y, -200f)
        assertSame(u.tabs[1], u.aktif)   // no tab to the right
        geser(u::dispatchTouchEvent, 50f, y, 200f)
        assertSame(u.tabs[0], u.aktif)
        geser(u::dispatchTouchEvent, 250f, y, -200f)
        assertSame(u.tabs[1], u.aktif)

        u.klik(R.id.tombolTab)
        assertEquals("Hal /pertama", u.kartu(0).findViewById<TextView>(R.id.kartuJudul).text.toString())
        // The new tab shows the home page, whose card title is "Selancar".
        assertEquals("Selancar", u.kartu(1).findViewById<TextView>(R.id.kartuJudul).text.toString())   // the home tab
        assertNotNull(u.kartu(1).findViewById<ImageView>(R.id.kartuGambar).drawable)
        val kisi = u.findViewById<RecyclerView>(R.id.kisiTab)
        val k = u.kartu(1)
        // Dragging the card 90% of its width to the side removes that tab after the animation.
        geser(kisi::dispatchTouchEvent, k.left + 20f, k.top + 60f, k.width * 0.9f)
        tunggu { u.tabs.size == 1 }
        assertSame(u.tabs[0], u.aktif)
        // The count uses the singular form "1 tab".
        assertEquals("1 tab", u.findViewById<TextView>(R.id.pengalihJumlah).text.toString())
        u.kartu(0).performClick(); idle()
        assertFalse(u.tampak(R.id.pengalih))
    }

    @Test fun popupDiLatarDanTabDariEkstensi() {
        val u = buka().get()
        u.muat("/induk")
        val induk = u.aktif
        u.klik(R.id.tombolTab); u.klik(R.id.pengalihBaru)
        // Makes the parent active again while a second tab exists, so the popup is not opened from
        // the newest tab.
        u.pilih(induk)
        val p = u.popup(induk)
        // The popup opens in the background and a notice naming its host appears.
        assertTrue(p.popup)
        assertSame(induk, u.aktif)
        assertTrue(u.tampak(R.id.kabar))
        assertTrue(u.findViewById<TextView>(R.id.kabarTeks).text.contains("127.0.0.1"))
        assertEquals("Lihat", u.findViewById<TextView>(R.id.kabarAksi1).text.toString())
        u.klik(R.id.kabarAksi1)
        assertSame(p, u.aktif)
        assertFalse(u.tampak(R.id.kabar))
        // The page closes its popup: its parent is shown, not the tab beside it.
        p.sesi.contentDelegate!!.onCloseRequest(p.sesi)
        assertSame(induk, u.aktif)
        val q = u.popup(induk)
        assertEquals("Tutup", u.findViewById<TextView>(R.id.kabarAksi2).text.toString())
        // "Tutup" on the notice removes the popup, leaving the two original tabs.
        u.klik(R.id.kabarAksi2)
        assertFalse(q in u.tabs)
        assertEquals(2, u.tabs.size)

        val ext = (u.application as Selancar).ublock!!
        val d = UtamaTabDelegate(u)
        // A tab requested by the extension is added at the end and becomes active.
        d.onNewTab(ext, WebExtension.CreateTabDetails())
        idle()
        assertEquals(3, u.tabs.size)
        assertSame(u.tabs[2], u.aktif)
        // The options page URL comes from the extension's metadata and loads in the active tab.
        d.onOpenOptionsPage(WebExtension("x", "y", WebExtension.MetaData(server.dasar + "/opsi")))
        tunggu { u.aktif.judul == "Hal /opsi" }
    }

    @Test fun halamanGalatUntukMuatGagal() {
        val u = buka().get()
        val s = u.aktif.sesi
        val dimulai = ArrayList<String>()
        val asli = s.progressDelegate!!
        // Delegates every ProgressDelegate call to the original and also records each started URL.
        s.progressDelegate = object : GeckoSession.ProgressDelegate by asli {
            override fun onPageStart(session: GeckoSession, url: String) { dimulai += url; asli.onPageStart(session, url) }
        }
        // Error pages load as base64 data: URLs. Each call waits for one, removes it and decodes
        // the part after "base64,", so the next call needs a new page.
        fun halaman(): String { tunggu { dimulai.lastOrNull()?.startsWith("data:") == true }
            return String(Base64.decode(dimulai.removeAt(dimulai.size - 1).substringAfter("base64,"), 0)) }

        // The .invalid top-level domain never resolves, so the host-not-found page is shown.
        u.pergi("http://tidak-ada.invalid/")
        assertTrue(halaman().contains("Alamat tidak ditemukan"))
        // The address and tab URL keep the failed address, not the data: URL.
        assertEquals("http://tidak-ada.invalid/", u.aktif.url)
        assertEquals("http://tidak-ada.invalid/", u.alamat.text.toString())
        // Starting then stopping a server gives a local port with nothing listening, so the
        // connection is refused.
        val mati = serverUji().also { it.stop(0) }.dasar + "/"
        u.pergi(mati)
        assertTrue(halaman().contains("Situs tidak menjawab"))
        assertEquals(mati, u.aktif.url)
        u.muat("/pulih")
        assertEquals(server.dasar + "/pulih", u.aktif.url)
    }

    @Test fun dialogHalaman() {
        val u = buka().get()
        val s = u.aktif.sesi
        val p = s.promptDelegate!!
        // Subscribes to the result before acting on the dialog. v starts as "belum", so a null
        // answer can be told apart from no answer.
        fun jawab(r: GeckoResult<PromptResponse>?, aksi: (AlertDialog) -> Unit): Any? {
            var v: Any? = "belum"
            r!!.accept({ v = it!!.nilai })
            aksi(ShadowDialog.getLatestDialog() as AlertDialog); idle()
            return v
        }
        fun AlertDialog.tekan(b: Int) = getButton(b).performClick()

        // An alert answers with null once dismissed.
        assertEquals(null, jawab(p.onAlertPrompt(s, AlertPrompt("J", "Halo"))) { it.tekan(DialogInterface.BUTTON_POSITIVE) })
        assertEquals(ButtonPrompt.Type.POSITIVE, jawab(p.onButtonPrompt(s, ButtonPrompt("J", "Yakin?"))) { it.tekan(DialogInterface.BUTTON_POSITIVE) })
        assertEquals(ButtonPrompt.Type.NEGATIVE, jawab(p.onButtonPrompt(s, ButtonPrompt("J", "Yakin?"))) { it.tekan(DialogInterface.BUTTON_NEGATIVE) })
        // The typed text replaces the default "B".
        assertEquals("Budi", jawab(p.onTextPrompt(s, TextPrompt("J", "Nama?", "B"))) {
            editTeks(it.window!!.decorView)!!.setText("Budi"); it.tekan(DialogInterface.BUTTON_POSITIVE) })
        val pilihan = arrayOf(ChoicePrompt.Choice("a", "A"), ChoicePrompt.Choice("b", "B", disabled = true),
            ChoicePrompt.Choice("g", "Grup", items = arrayOf(ChoicePrompt.Choice("c", "C", selected = true))))
        assertEquals("c", jawab(p.onChoicePrompt(s, ChoicePrompt("J", null, ChoicePrompt.Type.SINGLE, pilihan))) {
            // Position 1 is the disabled choice, so clicking it does nothing and the dialog stays
            // open.
            it.listView.performItemClick(null, 1, 1)   // disabled: nothing, the dialog stays
            assertTrue(it.isShowing)
            // Position 2 answers "c", the choice inside the group.
            it.listView.performItemClick(null, 2, 2)
        })
        // c starts selected, and clicking a adds it, giving a then c.
        assertEquals(listOf("a", "c"), (jawab(p.onChoicePrompt(s, ChoicePrompt("J", null, ChoicePrompt.Type.MULTIPLE, pilihan))) {
            it.listView.performItemClick(null, 0, 0); it.tekan(DialogInterface.BUTTON_POSITIVE) } as Array<*>).toList())
        // Cancelling the leave-page dialog denies leaving; the positive button allows it.
        assertEquals(AllowOrDeny.DENY, jawab(p.onBeforeUnloadPrompt(s, BeforeUnloadPrompt())) { it.cancel() })
        assertEquals(AllowOrDeny.ALLOW, jawab(p.onBeforeUnloadPrompt(s, BeforeUnloadPrompt())) { it.tekan(DialogInterface.BUTTON_POSITIVE) })
        var popup: Any? = null
        // A popup prompt is denied without showing a dialog.
        p.onPopupPrompt(s, PopupPrompt())!!.accept({ popup = it!!.nilai })
        assertEquals(AllowOrDeny.DENY, popup)
    }

    /**
     * Returns the first EditText found depth-first, or null.
     */
    private fun editTeks(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editTeks(g.getChildAt(it)) } }

    @Test fun layarPenuhDariHalaman() {
        val u = buka().get()
        // Setting a video-page URL without loading it, then refreshing the bar, is enough to show
        // the download pill.
        u.aktif.url = "https://vimeo.com/1"   // a video page, not loaded
        u.perbaruiBilah()
        assertTrue(u.tampak(R.id.tombolUnduh))
        val s = u.aktif.sesi
        // Fullscreen hides both the bar and the pill; leaving it shows both again.
        s.contentDelegate!!.onFullScreen(s, true)
        assertFalse(u.tampak(R.id.bilah) || u.tampak(R.id.tombolUnduh))
        s.contentDelegate!!.onFullScreen(s, false)
        assertTrue(u.tampak(R.id.bilah) && u.tampak(R.id.tombolUnduh))
    }

    @Test fun menuSuperHematDanHapusRiwayat() {
        val u = buka().get()
        val app = u.application as Selancar
        u.muat("/lupakan")
        assertTrue(Riwayat.salinan().isNotEmpty())
        val uid = u.applicationInfo.uid
        val total = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid)
        // Storing today's date with a starting total 2048 bytes below the current counters makes
        // today's use 2048 bytes.
        u.getSharedPreferences("kuota", 0).edit().putString("hari", LocalDate.now().toString())
            .putLong("awal", total - 2048).commit()
        // Each call opens the menu again, so item titles and check marks are re-read.
        fun menu() = run { u.klik(R.id.menu); ShadowPopupMenu.getLatestPopupMenu().menu }

        val m = menu()
        // Item 3 shows today's use; performIdentifierAction with id 3 toggles it.
        assertEquals("Super hemat · ${Formatter.formatShortFileSize(u, 2048)} hari ini", m.getItem(3).title.toString())
        assertFalse(m.getItem(3).isChecked)
        m.performIdentifierAction(3, 0)
        assertTrue(app.superHemat)
        assertEquals("Super hemat nyala", ShadowToast.getTextOfLatestToast())
        assertTrue(menu().getItem(3).isChecked)
        menu().performIdentifierAction(3, 0)
        assertFalse(app.superHemat)

        // Item 4 clears history and confirms with a toast.
        menu().performIdentifierAction(4, 0)
        assertTrue(Riwayat.salinan().isEmpty())
        assertEquals("Riwayat dihapus", ShadowToast.getTextOfLatestToast())
    }

    @Test fun pilUnduhTetapDiTempatnya() {
        // Each call builds a new activity, so the last assertion compares against a fresh screen.
        fun tampil() = buka().get().apply { aktif.url = "https://vimeo.com/1"; perbaruiBilah(); idle() }
            .findViewById<View>(R.id.tombolUnduh)
        // Position includes translation, because dragging moves the pill through translationX and
        // translationY.
        fun tempat(v: View) = (v.left + v.translationX) to (v.top + v.translationY)
        val pil = tampil()
        val awal = tempat(pil)
        // Drags from (300, 400) by (−250, −200), up and to the left.
        geser(pil::dispatchTouchEvent, 300f, 400f, -250f, -200f)
        val baru = tempat(pil)
        assertEquals(16f, baru.first)   // stuck to the left edge
        assertTrue(baru.second < awal.second)
        // A new screen puts the pill in the same place.
        assertEquals(baru, tempat(tampil()))
    }
}
