package com.sollanix.selancar

import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebExtension

/** Delegasi aksi WebExtension — teks badge ekstensi menjadi penghitung blokir tab. Dipasang per-tab. */
class UtamaActionDelegate(private val tab: Tab, private val utama: Utama) : WebExtension.ActionDelegate {
    override fun onBrowserAction(source: WebExtension, session: GeckoSession?, action: WebExtension.Action) {
        // A null badge clears the count; the text is shown as given, not parsed as a number.
        tab.diblokir = action.badgeText ?: ""
        if (tab === utama.aktif) utama.perbaruiBilah()
    }
}
