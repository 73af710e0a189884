package com.sollanix.selancar

import android.view.View

import org.mozilla.geckoview.GeckoSession

/** Per-tab: kemajuan muat, status aman, penghitung pemblokir. */
class UtamaProgressDelegate(private val tab: Tab, private val utama: Utama) : GeckoSession.ProgressDelegate {
    /**
     * The bar starts at 5 so it shows before the first progress report; the blocked count resets
     * for each page.
     */
    override fun onPageStart(session: GeckoSession, url: String) { tab.kemajuan = 5; tab.diblokir = ""; if (tab === utama.aktif) utama.perbaruiBilah() }
    override fun onProgressChange(session: GeckoSession, progress: Int) { tab.kemajuan = progress; if (tab === utama.aktif) utama.perbaruiBilah() }
    override fun onPageStop(session: GeckoSession, ok: Boolean) {
        tab.kemajuan = 100
        // Pratinjau tab: ambil gambar sedetik kemudian, hanya untuk tab aktif dan saat pengalih tab tertutup.
        utama.layar.postDelayed({ if (tab === utama.aktif && utama.pengalih.visibility != View.VISIBLE) utama.ambilGambar(tab) }, 1000)
        Kuota.hariIni(utama)
        if (tab === utama.aktif) utama.perbaruiBilah()
    }
    override fun onSecurityChange(session: GeckoSession, info: GeckoSession.ProgressDelegate.SecurityInformation) {
        tab.aman = info.isSecure
        if (tab === utama.aktif) utama.perbaruiBilah()
    }
}
