/*
 * Builds a replacement error page for a failed GeckoView load. sebab maps the error code to an
 * Indonesian title and explanation, html puts them into a small styled page with the failed
 * address and a retry link, and uri packs that page into a base64 data URI.
 */
package com.sollanix.selancar

import android.util.Base64
import org.mozilla.geckoview.WebRequestError

/** Halaman galat: ganti layar galat bawaan GeckoView dengan halaman bahasa kita —
    judul jelas + sebab + tombol coba lagi. */
object HalamanGalat {

    /** Judul dan penjelasan untuk kode galat GeckoView. */
    fun sebab(e: WebRequestError): Pair<String, String> = when (e.code) {
        // Codes 35, 51, 67 and 147 all get the same site-not-responding title and text; any code
        // not listed falls to the else branch, which shows the raw code and category.
        35 ->
            "Situs tidak menjawab" to
                "Sinyal sedang lemah, situsnya sedang mati, atau situs ini " +
                "diblokir di jaringan (bukan lewat DNS) — yang seperti itu tak bisa " +
                "ditembus Selancar."
        51 ->
            "Situs tidak menjawab" to
                "Sinyal sedang lemah, situsnya sedang mati, atau situs ini " +
                "diblokir di jaringan (bukan lewat DNS) — yang seperti itu tak bisa " +
                "ditembus Selancar."
        67 ->
            "Situs tidak menjawab" to
                "Sinyal sedang lemah, situsnya sedang mati, atau situs ini " +
                "diblokir di jaringan (bukan lewat DNS) — yang seperti itu tak bisa " +
                "ditembus Selancar."
        147 ->
            "Situs tidak menjawab" to
                "Sinyal sedang lemah, situsnya sedang mati, atau situs ini " +
                "diblokir di jaringan (bukan lewat DNS) — yang seperti itu tak bisa " +
                "ditembus Selancar."
        115 ->
            "Tidak ada internet" to "HP sedang tidak tersambung ke internet."
        37 ->
            "Alamat tidak ditemukan" to
                "Periksa ejaan alamatnya, atau sambungan internet sedang putus."
        // Codes 34 and 50 share the invalid-certificate warning.
        34,
        50 ->
            "Sambungan tidak aman" to
                "Sertifikat situs ini tidak sah. Jangan masukkan sandi atau " +
                "data pribadi di sini."
        else ->
            "Halaman gagal dimuat" to
                "Kode galat ${e.code} (kategori ${e.category})."
    }

    /**
     * Only the URI is escaped; judul and pesan go into the page as written. The ampersand is
     * replaced first so the entities added by the later replacements are not escaped again. The
     * retry link points back to the same escaped URI.
     */
    fun html(uri: String, e: WebRequestError): String {
        val (judul, pesan) = sebab(e)
        // kutipan minimum untuk URL dalam HTML
        val uriAman = uri.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
        return "<!doctype html><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width\">\n" +
            "<style>body{background:#0b1a24;color:#dfe9ee;font:16px sans-serif;" +
            "padding:48px 24px}h1{font-size:22px}\n" +
            "p{color:#9fb3bd;line-height:1.5}code{word-break:break-all;color:#7fd1c1}\n" +
            "a{display:inline-block;margin-top:16px;padding:12px 20px;background:#1f8f7a;" +
            "color:#fff;border-radius:10px;text-decoration:none}</style>\n" +
            "<h1>$judul</h1><p>$pesan</p><p><code>$uriAman</code></p>" +
            "<a href=\"$uriAman\">Coba lagi</a>"
    }

    /** URI data: berisi halaman galat */
    fun uri(uri: String, e: WebRequestError): String {
        // Encodes the page as UTF-8 so non-ASCII text survives, and uses NO_WRAP so the base64
        // part has no line breaks and the data URI stays one unbroken string.
        val bytes = html(uri, e).toByteArray(Charsets.UTF_8)
        return "data:text/html;charset=utf-8;base64," +
            Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
