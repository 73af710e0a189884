package com.sollanix.selancar

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Perintah mulai (tools/mulai.sh), bukan tes: Robolectric menjalankan aplikasi seperti host-nya,
 * meluncurkan activity peluncur dari manifest (atau layar MULAI_LAYAR dengan data MULAI_DATA),
 * membiarkan looper utama berjalan MULAI_DETIK detik, lalu mencetak teks yang tampak dan
 * menyimpan gambar layar ke target/layar-<nama>.png bila grafis native Robolectric jalan.
 * MULAI_PRO (alamat stand-in server lisensi) ditulis ke files/dasar-uji.txt, yang dibaca Pro.init.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Mulai {
    @Test
    fun jalankan() {
        val app = RuntimeEnvironment.getApplication()
        System.getenv("MULAI_PRO")?.takeIf { it.isNotBlank() }?.let { File(app.filesDir, "dasar-uji.txt").writeText(it) }
        val layar = System.getenv("MULAI_LAYAR")?.takeIf { it.isNotBlank() }
        val data = System.getenv("MULAI_DATA")?.takeIf { it.isNotBlank() }
        val detik = System.getenv("MULAI_DETIK")?.toLongOrNull() ?: 3L

        senyapkan()     // versi.json dan server Pro beralamat tetap: tidak dihubungi dari run ini
        ikatLayanan()   // Android mengikat LayananPutar saat Putar membuat MediaController
        val peluncur = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val kelas = if (layar != null) "${app.packageName}.$layar"
            else app.packageManager.queryIntentActivities(peluncur, 0).first().activityInfo.name
        val intent = if (data != null) Intent(Intent.ACTION_VIEW, Uri.parse(data)) else peluncur
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(kelas) as Class<Activity>, intent).setup()

        // Utas latar (mesin, pengunduh) mengirim ke looper utama; jam Robolectric ikut maju.
        val akhir = System.currentTimeMillis() + detik * 1000
        while (System.currentTimeMillis() < akhir) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }

        val a = c.get()
        println("== ${a.javaClass.simpleName} ==")
        if (a is Utama) a.tabs.forEach { println("tab${if (it === a.aktif) " (tampil)" else ""}: ${it.namaTampil} · ${it.url}") }
        cetak(a.window.decorView)
        val d: Dialog? = ShadowDialog.getLatestDialog()
        if (d != null && d.isShowing) { println("== dialog =="); d.window?.decorView?.let(::cetak) }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
        runCatching {
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val f = File("target/layar-${a.javaClass.simpleName}.png")
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== gambar: ${f.absolutePath}")
        }.onFailure { println("== gambar tidak dibuat: $it") }
    }

    /** Teks setiap TextView yang tampak, berurutan seperti di layar. */
    private fun cetak(v: View) {
        if (!v.isShown) return
        val teks = (v as? TextView)?.let { t -> t.text.ifBlank { t.hint ?: "" } }
        if (!teks.isNullOrBlank()) println(teks.toString().replace('\n', ' '))
        if (v is ViewGroup) for (i in 0 until v.childCount) cetak(v.getChildAt(i))
    }
}
