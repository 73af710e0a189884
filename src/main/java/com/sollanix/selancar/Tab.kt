package com.sollanix.selancar

import android.graphics.Bitmap
import org.mozilla.geckoview.GeckoSession

/**
 * Satu tab: sebuah sesi GeckoView plus ingatannya sendiri (judul, url, panah balik).
 */
class Tab(
    val sesi: GeckoSession,
    /** Pengenal tab. */
    val id: String = idBaru(),
) {
    var url: String = ""
    var judul: String = ""
    var bisaKembali: Boolean = false
    var bisaMaju: Boolean = false
    var kemajuan: Int = 100
    var aman: Boolean = false
    /** Gambar tab; null bila belum ada. */
    var gambar: Bitmap? = null
    var gagal: String? = null
    var diblokir: String = ""
    var popup: Boolean = false
    /** Id tab induk, bila ada. */
    var induk: String? = null
    var tertunda: Boolean = false

    /** Tab tanpa judul dan url tampil sebagai "Tab baru". */
    val namaTampil: String get() = judul.ifBlank { url.ifBlank { "Tab baru" } }
}
