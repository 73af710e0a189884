package com.sollanix.selancar

import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebRequestError

/** Per-tab: navigasi (URL, back/forward, situs baru/popup). */
class UtamaNavigationDelegate(private val tab: Tab, private val utama: Utama) : GeckoSession.NavigationDelegate {
    override fun onLocationChange(session: GeckoSession, url: String?, perms: List<GeckoSession.PermissionDelegate.ContentPermission>, hasUserGesture: Boolean) {
        // Jangan timpa tab yang galat dengan laman galat kita sendiri (sebagai url).
        if (url == null || !url.startsWith("data:") || tab.gagal == null) {
            tab.gagal = null                 // navigasi normal → bukan tab galat lagi
            tab.url = url ?: ""
            Riwayat.kunjungi(utama, url, "")  // catat ke riwayat
            if (tab === utama.aktif) utama.perbaruiBilah()
        }
    }

    // Navigasi GAGAL → tampilkan halaman galat sendiri.
    override fun onLoadError(session: GeckoSession, uri: String?, error: WebRequestError): GeckoResult<String> {
        // gagal keeps the failed URI so the data: error page that follows is not taken as the
        // tab's URL.
        tab.gagal = uri                       // tandai: tab ini menampilkan laman galat
        // A null uri keeps the previous URL.
        tab.url = uri ?: tab.url
        if (tab === utama.aktif) utama.perbaruiBilah()
        return GeckoResult.fromValue(HalamanGalat.uri(uri ?: "", error))
    }

    override fun onCanGoBack(session: GeckoSession, bisa: Boolean) {
        tab.bisaKembali = bisa
        if (tab === utama.aktif) utama.perbaruiBilah()
    }

    override fun onCanGoForward(session: GeckoSession, bisa: Boolean) {
        tab.bisaMaju = bisa
        if (tab === utama.aktif) utama.perbaruiBilah()
    }

    // Tab baru dari situs dibuka di latar; kabar menawarkan untuk melihat atau menutupnya.
    override fun onNewSession(session: GeckoSession, uri: String): GeckoResult<GeckoSession> {
        // The new tab is a popup with this tab as its parent, opened without selecting it.
        val t = utama.tabBaru(null, false, induk = tab, popup = true)
        t.url = uri
        val host = namaHost(uri)
        // The label shows the host, or else the first 40 characters of the URI.
        val teks = "Situs membuka tab baru\n${host.takeIf { it.isNotBlank() } ?: uri.take(40)} · di latar"
        utama.tampilKabar(teks, "Lihat", "Tutup",
            { utama.tutupTab(t) },                          // tutup tab itu
            { if (t in utama.tabs) utama.pilih(t) })        // pindah ke tab itu bila masih ada
        // Saved at once so the background tab is in the stored list.
        utama.simpanTab()
        return GeckoResult.fromValue(t.sesi)
    }
}
