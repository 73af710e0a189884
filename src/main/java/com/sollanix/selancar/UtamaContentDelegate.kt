/*
 * Relays one tab's engine content events: a title change updates the tab and its history entry,
 * close and full-screen requests go to the main screen, and external responses become downloads.
 */
package com.sollanix.selancar

import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebResponse

/** Per-tab: judul, penutupan, layar penuh, unduhan. */
class UtamaContentDelegate(private val tab: Tab, private val utama: Utama) : GeckoSession.ContentDelegate {
    override fun onTitleChange(session: GeckoSession, title: String?) {
        // A null title is stored as an empty string, and history then records it under the tab's
        // current url.
        tab.judul = title ?: ""
        Riwayat.judul(utama, tab.url, tab.judul)   // perbarui judul di riwayat
    }
    override fun onCloseRequest(session: GeckoSession) { utama.tutupTab(tab) }
    override fun onFullScreen(session: GeckoSession, fullScreen: Boolean) { utama.aturLayarPenuh(fullScreen) }
    /**
     * Unduhan.simpan saves the response through Pengunduh or the system DownloadManager, or
     * refuses it.
     */
    override fun onExternalResponse(session: GeckoSession, response: WebResponse) { Unduhan.simpan(utama, response) }
}
