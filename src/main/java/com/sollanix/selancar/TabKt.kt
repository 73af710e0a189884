@file:JvmName("TabKt")

package com.sollanix.selancar

import java.net.URI
import java.net.URLEncoder

/**
 * Kolom URL bicara dalam dua bahasa: alamat beneran, dan kata kunci pencarian.
 * Yang tidak berupa alamat dikirim ke mesin telusurnya.
 */
fun keUrl(ketikan: String): String {
    var s = ketikan.trim()
    if (s.isEmpty()) return Selancar.BERANDA
    if (!Regex("").containsMatchIn(s) && !s.startsWith("about:")) {
        if (!s.contains(' ') && (s.matches(Regex("")) || s.matches(Regex(""))
                || s.startsWith("localhost"))
        ) {
            return "https://$s"
        }
        s = "https://www.google.com/search?q=" + URLEncoder.encode(s, "UTF-8")
    }
    return s
}

fun namaHost(url: String): String = runCatching { URI(url).host?.removePrefix("") }.getOrNull().orEmpty()

/** Pengenal tab: waktu nano dalam heksadesimal, ditambah tiga digit heksadesimal acak. */
fun idBaru(): String =
    java.lang.Long.toHexString(System.nanoTime()) + (256..4095).random().toString(16)
