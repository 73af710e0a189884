package com.sollanix.selancar

import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebExtension

/** Delegasi tab WebExtension — mengatur tab yang dibuka ekstensi lewat browser.tabs. */
class UtamaTabDelegate(private val utama: Utama) : WebExtension.TabDelegate {
    override fun onNewTab(source: WebExtension, details: WebExtension.CreateTabDetails): GeckoResult<GeckoSession> {
        // No URL is given here; the new session is returned to the extension, which drives it.
        val tab = utama.tabBaru(null, false)
        // Pindah ke tab itu di giliran UI berikutnya, hanya bila ia masih terbuka.
        utama.layar.post { if (tab in utama.tabs) utama.pilih(tab) }
        return GeckoResult.fromValue(tab.sesi)
    }

    override fun onOpenOptionsPage(source: WebExtension) {
        // A tab opens only when the extension declares an options page, and it is selected at
        // once.
        source.metaData.optionsPageUrl?.let { utama.pilih(utama.tabBaru(it)) }
    }
}
