package com.sollanix.selancar

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

/**
 * Mencari berkas subtitle yang namanya sepadan dengan sebuah berkas video.
 * Yang dicocokkan hanya NAMA: apakah nama berkas itu nama dasar video, ditambah
 * bagian tengah yang boleh ada, ditambah akhiran subtitle.
 *
 * Pencarian menilik beberapa tempat sekaligus: folder berkas itu sendiri bila
 * berupa berkas sungguhan, folder aslinya lewat MediaStore, dan pohon SAF yang
 * izin bacanya dipegang aplikasi.
 */
object SubDekat {

    /** Kata-kata di antara nama dasar film dan ekstensi yang berarti "bahasa Indonesia". */
    private val INDONESIA = listOf("", "", "", "indo", "indonesia", "indonesian", "bahasa")

    /**
     * Hanya nama yang cocok dengan [namaVideo], terurut: terjemahan Indonesia dulu,
     * lalu yang tanpa bagian tengah, lalu sisanya. Dalam tiap kelompok urutan asal tetap.
     */
    fun urutkan(namaVideo: String, calon: List<String>): List<String> {
        val depan = namaVideo.substringBeforeLast('.').lowercase()
        return calon
            .mapNotNull { nama ->
                val tengah = bagianTengah(depan, nama) ?: return@mapNotNull null
                nama to tengah
            }
            .sortedBy { (_, tengah) -> kunci(tengah) }
            .map { (nama, _) -> nama }
    }

    private fun kunci(tengah: String): Int {
        val kata = tengah.split(*charArrayOf())
        return when {
            kata.any { it in INDONESIA } -> 0
            tengah.isEmpty()             -> 1
            else                         -> 2
        }
    }

    /**
     * Bagian di antara nama dasar film dan ekstensi, atau null bila nama file
     * subtitle itu bukan untuk berkas ini.
     */
    private fun bagianTengah(depan: String, nama: String): String? {
        val kecil = nama.lowercase()
        if (!kecil.endsWith("")) return null
        val tengah = kecil.removeSuffix("")
        return when {
            tengah == depan            -> ""
            tengah.startsWith("$depan.") -> tengah.removePrefix("$depan.")
            else                       -> null
        }
    }

    /**
     * Folder berkas itu sebagai `relative_path` MediaStore (`Download/Movies/`),
     * kosong bila dokumen itu ada di akar penyimpanan, atau null.
     */
    fun folderRelatif(c: Context, video: Uri): String? = runCatching {
        when (video.authority) {
            MediaStore.AUTHORITY -> c.contentResolver.query(
                video, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null,
            )?.use { k -> if (k.moveToFirst()) k.getString(0) else null }

            "com.android.externalstorage.documents" ->
                DocumentsContract.getDocumentId(video).substringAfter(':').substringBeforeLast('/', "")
                    .let { if (it.isEmpty()) "" else "$it/" }

            else -> null
        }
    }.getOrNull()

    fun namaVideo(c: Context, video: Uri): String? = runCatching {
        if (video.scheme == "file") return video.lastPathSegment
        c.contentResolver.query(video, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { k -> if (k.moveToFirst()) k.getString(0) else null }
    }.getOrNull()

    /**
     * Berkas-berkas subtitle di sekitar [video], sudah terurut: nama asli berkas,
     * uri-nya yang bisa langsung dibuka. Bila satu nama ditemukan di beberapa
     * tempat, yang ditemukan lebih dulu yang dipakai.
     */
    fun cari(c: Context, video: Uri): List<Pair<String, Uri>> {
        val nama = namaVideo(c, video) ?: return emptyList()
        val ketemu = linkedMapOf<String, Uri>() // nama -> uri; yang dulu menang

        // 1. Folder asli berkasnya, bila sebuah berkas sungguhan di suatu tempat.
        if (video.scheme == "file") {
            video.path?.let { File(it).parentFile?.listFiles()?.forEach { f -> ketemu.putIfAbsent(f.name, Uri.fromFile(f)) } }
        }
        folderRelatif(c, video)?.let { rel ->
            // 2. Lewat MediaStore.
            runCatching {
                val root = MediaStore.Files.getContentUri("external")
                c.contentResolver.query(
                    root,
                    arrayOf("", MediaStore.MediaColumns.DISPLAY_NAME),
                    "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?",
                    arrayOf(rel, ""),
                    null,
                )?.use { k ->
                    while (k.moveToNext()) ketemu.putIfAbsent(k.getString(1), ContentUris.withAppendedId(root, k.getLong(0)))
                }
            }
            // 3. Lewat pohon SAF yang diberi izin pengguna.
            pohonUntuk(c, rel)?.let { (pohon, root) ->
                runCatching {
                    val anak = DocumentsContract.buildChildDocumentsUriUsingTree(pohon, root)
                    c.contentResolver.query(
                        anak,
                        arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                        null, null, null,
                    )?.use { k ->
                        while (k.moveToNext()) {
                            ketemu.putIfAbsent(k.getString(1), DocumentsContract.buildDocumentUriUsingTree(pohon, k.getString(0)))
                        }
                    }
                }
            }
        }
        return urutkan(nama, ketemu.keys.toList()).map { it to ketemu.getValue(it) }
    }

    /**
     * Pohon SAF dengan izin baca yang diberikan pengguna dan mencakup [rel],
     * beserta id dokumen folder itu di dalamnya, atau null.
     */
    fun pohonUntuk(c: Context, rel: String): Pair<Uri, String>? {
        val root = "primary:${rel.trimEnd(*charArrayOf())}"
        return c.contentResolver.persistedUriPermissions.firstNotNullOfOrNull { izin ->
            if (!izin.isReadPermission || !DocumentsContract.isTreeUri(izin.uri)) return@firstNotNullOfOrNull null
            if (izin.uri.authority != "com.android.externalstorage.documents") return@firstNotNullOfOrNull null
            val pohon = DocumentsContract.getTreeDocumentId(izin.uri)
            if (MasukPohon.cakup(pohon, root)) izin.uri to root else null
        }
    }
}
