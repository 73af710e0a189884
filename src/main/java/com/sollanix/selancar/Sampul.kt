package com.sollanix.selancar

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.LruCache
import android.util.Size
import android.widget.ImageView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Sampul memuat gambar kecil untuk sebuah URI lewat ContentResolver.loadThumbnail
 * (API 29+) dan menyimpannya di cache memori. Di API < 29 gambar bawaan tetap dipakai.
 */
object Sampul {
    /**
     * sizeOf is not overridden, so the limit counts entries: at most 80 bitmaps are kept.
     */
    private val simpan = LruCache<String, Bitmap>(80)
    // URI yang sudah terbukti tak punya gambar kecil, agar tidak dicoba lagi.
    private val kosong = HashSet<String>()
    private val pekerja: ExecutorService = Executors.newFixedThreadPool(2)

    fun pasang(c: Context, v: ImageView, uri: String, ukuran: Int = 160) {
        // The tag marks which URI this view currently wants. A late result for a reused view is
        // cached but not shown.
        v.tag = uri
        val potret = simpan.get(uri)
        if (potret != null) { v.setImageBitmap(potret); return }
        // Selama belum ada gambar kecil, tampilkan gambar bawaan.
        v.setImageResource(R.drawable.sampul_kosong)
        // loadThumbnail exists only on API 29 and above.
        if (uri in kosong || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val ctx = c.applicationContext
        pekerja.execute {
            val bmp = runCatching {
                ctx.contentResolver.loadThumbnail(Uri.parse(uri), Size(ukuran, ukuran), null)
            }.getOrNull()
            v.post {
                // kosong is only changed inside post, on the view's thread.
                if (bmp == null) kosong.add(uri)
                else { simpan.put(uri, bmp); if (v.tag == uri) v.setImageBitmap(bmp) }
            }
        }
    }
}
