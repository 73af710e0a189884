package com.sollanix.selancar

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast

import java.net.URLDecoder

import org.mozilla.geckoview.WebResponse

/**
 * Menyimpan unduhan yang dipicu halaman.
 *
 * Bila respons membawa isi dan perangkat Android 10+, berkas diunduh lewat Pengunduh;
 * selain itu unduhan diserahkan ke DownloadManager sistem.
 */
object Unduhan {

    fun simpan(activity: Activity, response: WebResponse) {
        // Cari header dengan nama persis dulu, lalu dengan huruf kecil.
        fun kepala(nama: String): String? = response.headers[nama] ?: response.headers[nama.lowercase()]

        // Unduhan dimatikan untuk Layar Rumah: tutup isi respons dan beri tahu.
        if (DilarangUnduh.cocok(response.uri)) {
            // The body is closed so the refused response's stream is not left open.
            response.body?.close()
            Toast.makeText(activity, DilarangUnduh.PESAN, Toast.LENGTH_LONG).show()
            return
        }
        val headers = response.headers
        val contentType = headers["Content-Type"] ?: headers["content-type"]
        val disposition = headers["Content-Disposition"] ?: headers["content-disposition"]

        // Nama berkas: dari Content-Disposition, bila tak ada ditebak dari URL dan jenis isi.
        // A name from the header wins; the URL guess gets only the type before ';', e.g.
        // "text/html; charset=utf-8" gives "text/html".
        val namaFinal = namaDariDisposisi(disposition)
            ?: URLUtil.guessFileName(response.uri, disposition, contentType?.substringBefore(';'))

        val stream = response.body
        if (stream != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Jalur Selancar sendiri: butuh isi respons dan Android 10+.
            response.setReadTimeoutMillis(60000L)
            // "Text/HTML; charset=x" becomes "text/html"; an empty or generic octet-stream type
            // falls back to the extension, e.g. "a.PDF" looks up "pdf".
            val mime = contentType?.substringBefore(';')?.trim()?.lowercase()
                ?.takeIf { it.isNotEmpty() && it != "application/octet-stream" }
                ?: MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(namaFinal.substringAfterLast('.', "").lowercase())
                ?: "application/octet-stream"
            // Content-Length dipercaya hanya untuk respons identitas (bukan terkompresi)
            val ukuran = kepala("Content-Length")?.trim()?.toLongOrNull()
                ?.takeIf { kepala("Content-Encoding").let { e -> e.isNullOrBlank() || e.equals("identity", true) } }
                ?: -1L
            Pengunduh.pasang(activity)
            Pengunduh.tambahBerkas(
                response.uri,
                namaFinal,
                mime,
                ukuran,
                UnduhBerkas.penanda(kepala("ETag"), kepala("Last-Modified")),
                stream
            )
            Toast.makeText(activity, "Mengunduh $namaFinal — kemajuannya di menu Unduhan", Toast.LENGTH_LONG).show()
            return
        }
        // Cadangan: serahkan ke DownloadManager sistem.
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The system manager fetches the URL again itself and saves it under Downloads/Selancar/,
        // so the engine's body is closed here.
        stream?.close()
        dm.enqueue(
            DownloadManager.Request(Uri.parse(response.uri))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Selancar/$namaFinal")
        )
        Toast.makeText(activity, "Mengunduh $namaFinal", Toast.LENGTH_SHORT).show()
    }

    /**
     * Ambil nama berkas dari header Content-Disposition (mis.
     * `attachment; filename="laporan 2026.pdf"` atau jenis RFC 5987
     * `filename*=UTF-8''laporan%202026.pdf`), tanpa awalan path apa pun.
     */
    fun namaDariDisposisi(disp: String?): String? {
        if (disp.isNullOrBlank()) return null
        // filename* is tried first, so the encoded form beats a plain filename when both are
        // present.
        val cocokBintang = Regex("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", RegexOption.IGNORE_CASE)
            .find(disp)
        val mentah = if (cocokBintang != null) {
            runCatching {
                // '+' is escaped so URLDecoder keeps it literal instead of making a space:
                // "a+b.pdf" stays "a+b.pdf".
                val isi = cocokBintang.groupValues[2].trim().replace("+", "%2B")
                // An empty charset field defaults to UTF-8; an unknown charset makes decode throw,
                // and runCatching turns that into null.
                val kode = cocokBintang.groupValues[1].ifBlank { "UTF-8" }
                URLDecoder.decode(isi, kode)
            }.getOrNull()
        } else {
            Regex("filename\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;]+))", RegexOption.IGNORE_CASE)
                .find(disp)?.let {
                    // filename="..." boleh memuat quoted-pair (\x); buang garis miringnya.
                    val q = it.groupValues[1]
                    (if (q.isEmpty()) it.groupValues[2] else q).replace(Regex("\\\\(.)"), "$1")
                }
        }
        // Only the last segment is kept for either separator, e.g. "../x/a.pdf" gives "a.pdf".
        // Leading dots are stripped so the name cannot start with a dot.
        val nama = mentah?.substringAfterLast('/')?.substringAfterLast('\\')
            // buang karakter kontrol dan karakter yang tak boleh ada di nama berkas
            ?.replace(Regex("[\\u0000-\\u001f\"*:<>?|]"), "_")?.trim()?.trimStart('.')
            ?.takeIf { it.isNotEmpty() }
        // The name is capped at 200 characters; null means nothing usable remained.
        return nama?.take(200)
    }
}
