/*
 * Tests the Pro sheet against a separately launched license server, and tests the token rules of
 * Lisensi and Pro. The sheet test starts stubs/lisensi/ServerLisensi.java in a child JVM on a free
 * port, writes its base URL to dasar-uji.txt, opens Utama through utamaSenyap and reaches the
 * sheet from the menu in bukaLembar. The token test signs payloads with a fresh EC key and passes
 * that public key to Lisensi.baca. BantuPro resets the Pro and Pengunduh objects and walks view
 * trees to find text.
 */
package com.sollanix.selancar

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.math.BigInteger
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.sollanix.selancar.BantuPro.cari
import com.sollanix.selancar.BantuPro.lepasObjek
import com.sollanix.selancar.BantuPro.turunan
import com.sollanix.selancar.BantuPro.utamaSenyap
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Bantuan tes Pro dan Pembaruan. */
internal object BantuPro {
    /** Pro dan Pengunduh hanya sekali init per class loader; dilepas agar init berikutnya memakai app tes ini. */
    fun lepasObjek() = listOf(Pro::class.java, Pengunduh::class.java).forEach {
        // Uses reflection on the private field app; set(null, null) works because the field is
        // static.
        it.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
    }

    /** Utama tanpa panggilan ke alamat tetap: status Pro dan versi.json dianggap baru diperiksa. */
    fun utamaSenyap(): Utama {
        // senyapkan must run before the activity is built, since it records both checks as just
        // done. lepasObjek then drops any application left over from an earlier test.
        senyapkan()
        lepasObjek()
        return Robolectric.buildActivity(Utama::class.java).setup().get()
    }

    /**
     * Pre-order walk: the view itself comes first, then each child's subtree in child order. The
     * sequence is lazy, so cari stops at the first match.
     */
    fun turunan(v: View): Sequence<View> = sequenceOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { turunan(g.getChildAt(it)) } } ?: emptySequence())

    /** TextView yang memuat [s] di bawah [v]. */
    fun cari(v: View, s: String): TextView? = turunan(v).filterIsInstance<TextView>().firstOrNull { it.text.contains(s) }
}

@RunWith(RobolectricTestRunner::class)
class ProTest {

    /**
     * Opens the overflow menu, fires the Pro item through the popup's listener, then waits until a
     * showing dialog contains the gift-code prompt. That prompt is what tells the sheet apart from
     * other dialogs.
     */
    private fun bukaLembar(a: Activity): View {
        a.findViewById<View>(R.id.menu).performClick()
        val m = ShadowPopupMenu.getLatestPopupMenu()
        val butir = (0 until m.menu.size()).map { m.menu.getItem(it) }.first { it.title == "Selancar Pro" }
        shadowOf(m).onMenuItemClickListener.onMenuItemClick(butir)
        var akar: View? = null
        tunggu { akar = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            ?.takeIf { cari(it, "Punya kode hadiah?") != null }; akar != null }
        return akar!!
    }

    private fun tungguToast(s: String) = tunggu { ShadowToast.getTextOfLatestToast() == s }

    @Test
    fun lembarProDariServerYangMenolak() {
        // Binding port 0 gets a free port from the OS. The socket is closed again so the child
        // process can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        // Runs the single-file Java source launcher on the stub, with the working directory at
        // user.dir so the relative source path resolves. stderr is merged into the output read
        // below.
        val server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/lisensi/ServerLisensi.java", "$port")
            .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
        try {
            // Blocks until the server prints its first line, which must name the port; this also
            // serves as a readiness check before the app connects.
            val baris = server.inputStream.bufferedReader().readLine()
            assertTrue(baris, baris.contains("127.0.0.1:$port"))
            // The local base URL is written into filesDir before utamaSenyap builds Utama.
            File(RuntimeEnvironment.getApplication().filesDir, "dasar-uji.txt").writeText("http://127.0.0.1:$port")
            val a = utamaSenyap()

            val lembar = bukaLembar(a)
            // The price and the QRIS button show that the sheet got its data; the not-connected
            // notice must be absent.
            assertTrue(cari(lembar, "Rp 45.000") != null && cari(lembar, "Bayar dengan QRIS") != null)
            assertNull(cari(lembar, "Belum tersambung"))
            // single() also asserts that the sheet has exactly one EditText.
            val kode = turunan(lembar).filterIsInstance<EditText>().single()
            assertEquals("SELANCAR-XXXX-XXXX", kode.hint)

            // ABC12 is rejected at once with a toast, with no waiting. A code in the hinted shape
            // gets its refusal toast later, hence tungguToast.
            kode.setText("ABC12")
            cari(lembar, "Aktifkan")!!.performClick()
            assertEquals("Masukkan kode hadiah dulu", ShadowToast.getTextOfLatestToast())
            kode.setText("SELANCAR-1234-5678")
            cari(lembar, "Aktifkan")!!.performClick()
            tungguToast("Kode hadiah tidak dikenal atau sudah dipakai.")
            // The server also refuses QRIS payments, and after both refusals Pro stays inactive.
            cari(lembar, "Bayar dengan QRIS")!!.performClick()
            tungguToast("Pembayaran QRIS belum bisa dibuat. Coba lagi nanti.")
            assertFalse(Pro.aktif())

            // Killing the server and dismissing the old dialog lets bukaLembar wait for a new
            // sheet, which must now show the not-connected notice.
            server.destroy(); server.waitFor()
            ShadowDialog.getLatestDialog().dismiss()
            assertTrue(cari(bukaLembar(a), "Belum tersambung ke server") != null)
        } finally { server.destroy() }
    }

    @Test
    fun aturanLisensiDanSimpan() {
        // A 256-bit EC key pair is made for each run. pub is the Base64 of its encoded public key
        // and is passed as the last argument of Lisensi.baca.
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val pub = Base64.getEncoder().encodeToString(kp.public.encoded)
        val b64 = Base64.getUrlEncoder().withoutPadding()
        // A token is base64url(JSON payload) + "." + base64url(r||s), without padding.
        fun token(id: String, sampai: Long, app: String = Lisensi.APP): String {
            val p = JSONObject().put("v", 1).put("app", app).put("id", id).put("sumber", "beli")
                .put("sampai", sampai).toString().toByteArray()
            // Tanda DER { INTEGER r, INTEGER s } → r||s 32+32 byte, bentuk yang dibaca Lisensi.
            val d = Signature.getInstance("SHA256withECDSA").apply { initSign(kp.private); update(p) }.sign()
            // The signature comes back as DER: byte 3 is the length of r, r starts at byte 4, and
            // s starts two bytes after r ends, past its tag and length. Short-form lengths are
            // assumed, which P-256 signatures fit.
            val rl = d[3].toInt()
            // b32 turns one integer into exactly 32 bytes. A 33-byte r with a leading 0x00 sign
            // byte keeps its last 32 bytes, and a 31-byte r gets one zero byte in front.
            fun b32(b: ByteArray) = BigInteger(b).toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
            return b64.encodeToString(p) + "." + b64.encodeToString(b32(d.copyOfRange(4, 4 + rl)) + b32(d.copyOfRange(6 + rl, d.size)))
        }
        // With kini = 1_000_000, sampai = kini + 60 is valid and reads back as
        // StatusLisensi("beli", 1_000_060).
        val id = "a1b2c3"; val kini = 1_000_000L
        val sah = token(id, kini + 60)
        assertEquals(StatusLisensi("beli", kini + 60), Lisensi.baca(sah, id, kini, pub))
        // Kunci penerbit sungguhan tidak menerima tanda tes.
        assertNull(Lisensi.baca(sah, id, kini))
        // Isi ditukar, tanda lama: tidak sah.
        assertNull(Lisensi.baca(token(id, 0).substringBefore('.') + "." + sah.substringAfter('.'), id, kini, pub))
        // A wrong app or a wrong id is refused. sampai equal to kini counts as expired, while
        // sampai 0 gives a status that never ends.
        assertNull(Lisensi.baca(token(id, 0, app = "lain"), id, kini, pub))
        assertNull(Lisensi.baca(token("lain", 0), id, kini, pub))
        assertNull(Lisensi.baca(token(id, kini), id, kini, pub))
        assertTrue(Lisensi.baca(token(id, 0), id, kini, pub)!!.selamanya)

        // lebihKuat(a, b): null never beats anything, anything beats null, sampai 0 beats any end
        // time, and a later end beats an earlier one.
        val selamanya = StatusLisensi("beli", 0); val awal = StatusLisensi("uji", 10); val akhir = StatusLisensi("uji", 20)
        assertFalse(Lisensi.lebihKuat(null, awal))
        assertTrue(Lisensi.lebihKuat(awal, null))
        assertFalse(Lisensi.lebihKuat(akhir, selamanya))
        assertTrue(Lisensi.lebihKuat(selamanya, akhir))
        assertTrue(Lisensi.lebihKuat(akhir, awal))
        assertFalse(Lisensi.lebihKuat(awal, akhir))

        // Pro is reset and initialised with the test application. Saving a token signed by the
        // test key for another id throws IllegalStateException and leaves Pro inactive.
        lepasObjek()
        Pro.init(RuntimeEnvironment.getApplication())
        assertTrue(runCatching { Pro.simpan(token("lain", 0)) }.exceptionOrNull() is IllegalStateException)
        assertFalse(Pro.aktif())
    }
}
