package com.sollanix.selancar

import android.content.Context
import org.json.JSONArray
import java.io.File
import java.net.URI

/**
 * Penghubung login peramban ke Selancar: mengenali halaman Instagram/Facebook, meminta kukinya
 * dari [Selancar], dan menulisnya sebagai berkas kuki Netscape.
 */
object BerkasKuki {

    /** `instagram` | `facebook` | null untuk host non-sosial. */
    fun situsUntuk(url: String?): String? {
        // URI throws on null or malformed text, and host is null without a scheme. Both cases
        // yield null.
        val host = runCatching { URI(url).host?.lowercase() }.getOrNull() ?: return null
        // Matches the exact host or a subdomain after a dot, so a host that merely ends in the
        // same letters does not match.
        fun cocok(h: String, sel: String) = h == sel || h.endsWith(".$sel")
        return when {
            cocok(host, "instagram.com") || cocok(host, "instagr.am") -> "instagram"
            cocok(host, "facebook.com") || cocok(host, "fb.watch") || cocok(host, "fb.com") -> "facebook"
            else -> null
        }
    }

    fun domain(situs: String): String = if (situs == "instagram") "instagram.com" else "facebook.com"
    fun nama(situs: String): String = if (situs == "instagram") "Instagram" else "Facebook"

    /** Sudah login = nama sesi yang khas muncul: IG `sessionid`, FB `c_user` + `xs`. */
    fun sudahMasuk(situs: String, daftar: List<Kuki>): Boolean {
        // Cookies with empty values are ignored, so a cleared session cookie does not count as
        // logged in.
        val punya = daftar.filter { it.nilai.isNotEmpty() }.map { it.nama }.toSet()
        return if (situs == "instagram") punya.contains("sessionid")
        else punya.contains("c_user") && punya.contains("xs")
    }

    /** Urai kuki dari larik JSON secara toleran: elemen yang bukan objek dilewati, begitu pula
     *  kuki tanpa nama atau domain. Kunci yang dibaca: name, value, domain, path, secure,
     *  expirationDate, httpOnly. */
    fun urai(a: JSONArray?): List<Kuki> =
        if (a == null) emptyList()
        else (0 until a.length()).mapNotNull {
            a.optJSONObject(it)?.let { o ->
                Kuki(
                    nama = o.optString("name"),
                    nilai = o.optString("value"),
                    domain = o.optString("domain"),
                    jalur = o.optString("path", "/"),
                    aman = o.optBoolean("secure", true),
                    kedaluwarsa = o.optDouble("expirationDate", 0.0).toLong(),
                    hanyaHttp = o.optBoolean("httpOnly", false),
                )
            }
        }.filter { it.nama.isNotEmpty() && it.domain.isNotEmpty() }

    /** Serialkan kuki ke format Netscape (7 kolom TAB). Kuki sesi (tanpa kedaluwarsa) dibuat
     *  bertahan sebulan sejak [kini]. */
    fun netscape(daftar: List<Kuki>, kini: Long): String = buildString {
        appendLine("# Netscape HTTP Cookie File")
        appendLine("# Dibuat Selancar dari login di peramban. Jangan dibagikan: isinya sesi akunmu.")
        for (k in daftar) {
            // Karakter kendali merusak format kolom TAB, lewati kuki yang isinya memuatnya.
            if (listOf(k.nama, k.nilai, k.domain, k.jalur).any { '\t' in it || '\n' in it || '\r' in it }) continue
            // The leading dot plus TRUE in the next column makes the cookie apply to subdomains
            // too.
            val domain = if (k.domain.startsWith('.')) k.domain else ".${k.domain}"
            // 2592000 seconds is 30 days. kini must be in Unix seconds, matching the expiry
            // column.
            val exp = if (k.kedaluwarsa > 0) k.kedaluwarsa else kini + 2592000
            // Parsers that know the #HttpOnly_ prefix read the line as HttpOnly; others skip it as
            // a comment.
            val prefiks = if (k.hanyaHttp) "#HttpOnly_" else ""
            append(prefiks).append(domain).append("\tTRUE\t")
                .append(k.jalur.ifEmpty { "/" }).append("\t")
                .append(if (k.aman) "TRUE" else "FALSE").append("\t")
                .append(exp).append("\t").append(k.nama).append("\t").append(k.nilai).append("\n")
        }
    }

    /** Tulis kuki situs [url] ke filesDir/kuki dan kembalikan berkasnya, atau null bila
     *  situs tak dikenali / belum login. */
    fun tulisUntuk(c: Context, url: String): File? {
        val situs = situsUntuk(url) ?: return null
        // Returns null when the application object is not Selancar, for example in a test context.
        val selancar = c.applicationContext as? Selancar ?: return null
        val daftar = selancar.mintaKuki(domain(situs)) ?: return null
        if (!sudahMasuk(situs, daftar)) return null
        val dir = File(c.filesDir, "kuki").apply { mkdirs() }
        // Nama unik per tulis (nano), jadi tiap tulis menghasilkan berkas baru.
        val file = File(dir, "$situs-${System.nanoTime()}.txt")
        // Seconds, not milliseconds, because netscape adds 2592000 seconds and writes the result
        // as the expiry column.
        file.writeText(netscape(daftar, System.currentTimeMillis() / 1000L))
        return file
    }

    /** True bila halaman sosial itu BELUM punya sesi login (kukinya tak menandai sessionid /
     *  c_user+xs). Host non-sosial atau kuki tak tersedia → false. */
    fun belumMasuk(c: Context, url: String): Boolean {
        val situs = situsUntuk(url) ?: return false
        val selancar = c.applicationContext as? Selancar ?: return false
        val daftar = selancar.mintaKuki(domain(situs)) ?: return false
        return !sudahMasuk(situs, daftar)
    }
}
