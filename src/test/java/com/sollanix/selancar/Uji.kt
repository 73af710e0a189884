package com.sollanix.selancar

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.media3.session.MediaSessionService
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Bantuan bersama tes: server HTTP lokal, penantian looper, MediaStore dan layanan musik host. */

/** Server HTTP di 127.0.0.1 (port acak); [rute] per awalan jalur. */
fun serverUji(vararg rute: Pair<String, (HttpExchange) -> Unit>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        rute.forEach { (jalur, f) -> createContext(jalur) { x -> try { f(x) } finally { x.close() } } }
        start()
    }

val HttpServer.dasar: String get() = "http://127.0.0.1:${address.port}"

fun kirim(x: HttpExchange, isi: ByteArray, jenis: String = "text/html; charset=utf-8", kode: Int = 200,
          kepala: Map<String, String> = emptyMap()) {
    x.responseHeaders.add("Content-Type", jenis)
    kepala.forEach { (k, v) -> x.responseHeaders.add(k, v) }
    x.sendResponseHeaders(kode, if (isi.isEmpty()) -1 else isi.size.toLong())
    x.responseBody.write(isi)
}

/**
 * Alamat tetap dalam kode (versi.json Pembaruan, server Pro) tak dihubungi dari tes: keduanya
 * dianggap baru saja diperiksa, jadi Utama tidak memeriksanya saat dibuka.
 */
fun senyapkan() {
    val app = RuntimeEnvironment.getApplication()
    val kini = System.currentTimeMillis()
    app.getSharedPreferences("selancar-pro", Context.MODE_PRIVATE).edit().putLong("terakhir", kini).commit()
    app.getSharedPreferences("pembaruan", Context.MODE_PRIVATE).edit().putLong("terakhir", kini).commit()
    Pembaruan.sudahSesiIni = true
}

/** Jalankan looper utama (jam ikut maju) sampai [kondisi] benar; gagal sesudah [detik]. */
fun tunggu(detik: Long = 20, kondisi: () -> Boolean) {
    val akhir = System.currentTimeMillis() + detik * 1000
    while (System.currentTimeMillis() < akhir) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (kondisi()) return
        Thread.sleep(20)
    }
    fail("kondisi tidak tercapai dalam $detik detik")
}

/**
 * MediaStore host untuk tes (Robolectric tak punya penyedia "media"): baris per koleksi
 * (jalur uri tanpa id), isi berkas di folder sementara, seleksi "KOLOM=? AND …".
 */
class MediaUji : ContentProvider() {
    private val baris = LinkedHashMap<Long, MutableMap<String, Any?>>()
    private var idBerikut = 1L
    private val folder by lazy { File(context!!.cacheDir, "media-uji").apply { mkdirs() } }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    private fun koleksi(uri: Uri): String = uri.path!!.substringBeforeLast("/").takeIf { uri.lastPathSegment?.toLongOrNull() != null } ?: uri.path!!
    private fun koleksiBaris(c: String) = baris.filter { (_, r) -> c.endsWith("/file") || r["_koleksi"] == c }

    override fun insert(uri: Uri, v: ContentValues?): Uri {
        val id = idBerikut++
        val r = mutableMapOf<String, Any?>("_id" to id, "_koleksi" to uri.path)
        v?.keySet()?.forEach { r[it] = v.get(it) }
        baris[id] = r
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, p: Array<out String>?, sel: String?, args: Array<out String>?, urut: String?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        val syarat = sel?.split(" AND ")?.map { it.substringBefore("=").trim() }.orEmpty()
        val cocok = (if (id != null) listOfNotNull(baris[id]?.let { id to it }).toMap() else koleksiBaris(koleksi(uri)))
            .values.filter { r -> syarat.withIndex().all { (i, k) -> r[k]?.toString() == args?.get(i) } }
        // Tanpa proyeksi MediaStore memberi semua kolom (SedangDiputar.bukaBerkas membaca title/artist/duration).
        val kolom = p ?: cocok.firstOrNull()?.keys?.toTypedArray() ?: arrayOf("_id")
        return MatrixCursor(kolom).apply {
            cocok.forEach { r -> addRow(kolom.map { k -> if (k == MediaStore.MediaColumns.SIZE) berkas(r["_id"] as Long).length() else r[k] }) }
        }
    }

    override fun update(uri: Uri, v: ContentValues?, sel: String?, args: Array<out String>?): Int {
        val r = baris[ContentUris.parseId(uri)] ?: return 0
        v?.keySet()?.forEach { r[it] = v.get(it) }
        return 1
    }

    override fun delete(uri: Uri, sel: String?, args: Array<out String>?): Int =
        if (baris.remove(ContentUris.parseId(uri)) != null) 1 else 0

    private fun berkas(id: Long) = File(folder, id.toString())

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(berkas(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    /** Isi berkas entri [uri], untuk dibandingkan tes. */
    fun isi(uri: Uri): ByteArray = berkas(ContentUris.parseId(uri)).readBytes()

    /** Tambah entri dengan isi berkas (mis. lagu di koleksi audio). */
    fun tambah(koleksi: Uri, nilai: ContentValues, isi: ByteArray): Uri =
        insert(koleksi, nilai).also { berkas(ContentUris.parseId(it)).writeBytes(isi) }
}

private var layananTerikat: LayananPutar? = null

/** Pasang [MediaUji] sebagai penyedia "media". */
fun pasangMediaUji(): MediaUji = Robolectric.setupContentProvider(MediaUji::class.java, MediaStore.AUTHORITY)

/**
 * Host mengikat LayananPutar seperti Android: bindService (MediaController dari Putar) mendapat
 * binder layanan yang sungguh dibuat.
 */
fun ikatLayanan(): LayananPutar {
    val app: Context = RuntimeEnvironment.getApplication()
    // Dipegang di sini: LifecycleRegistry layanan hanya memegangnya lemah.
    val l = Robolectric.buildService(LayananPutar::class.java).create().get().also { layananTerikat = it }
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        ComponentName(app, LayananPutar::class.java), l.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
    return l
}
