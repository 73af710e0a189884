// Stand-in for GeckoView (Mozilla's browser engine, package org.mozilla.geckoview), which no
// registry here serves. A session loads addresses plainly and reports to its delegates on the
// main looper: resource:, data: and about: pages need no fetch; http(s) addresses are fetched
// with HttpURLConnection on a background thread. Nothing is rendered and no script runs, so
// prompts, popups, full screen and close requests never come from it.
package org.mozilla.geckoview

import android.os.Handler
import android.os.Looper
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.TreeMap
import kotlin.concurrent.thread

/** Where the engine shows the app's own assets. */
private const val ASET = "resource://android/assets/"

class GeckoSession {
    var navigationDelegate: NavigationDelegate? = null
    var progressDelegate: ProgressDelegate? = null
    var contentDelegate: ContentDelegate? = null
    var promptDelegate: PromptDelegate? = null
    val webExtensionController = SessionController()

    var isOpen = false
        private set

    private val utama = Handler(Looper.getMainLooper())
    // Alamat yang sudah tampil; hanya diubah di main thread.
    private val riwayat = ArrayList<String>()
    private var posisi = -1
    private var runtime: GeckoRuntime? = null

    fun open(runtime: GeckoRuntime) { this.runtime = runtime; isOpen = true }
    fun close() { isOpen = false }
    /** Nothing is drawn, so being in front or behind changes nothing. */
    fun setActive(aktif: Boolean) {}

    fun loadUri(uri: String) = muat(uri, true)
    fun goBack() { if (posisi > 0) muat(riwayat[--posisi], false) }
    fun goForward() { if (posisi < riwayat.size - 1) muat(riwayat[++posisi], false) }
    fun reload() { riwayat.getOrNull(posisi)?.let { muat(it, false) } }

    /** `catat`: a new address, recorded in the history once it is shown (downloads are not). */
    private fun muat(uri: String, catat: Boolean) {
        val skema = uri.substringBefore(':').lowercase()
        if (skema != "http" && skema != "https") {
            // The app's own asset pages have their <title> read as a fetched page's is.
            val judul = uri.substringBefore('#').takeIf { it.startsWith(ASET) }?.let { a ->
                runCatching { runtime?.context?.assets?.open(a.removePrefix(ASET))?.use { judulDari(String(it.readBytes())) } }.getOrNull()
            }
            lapor { if (catat) catat(uri); tampil(uri, judul); panah() }
            return
        }
        thread(isDaemon = true) {
            try {
                val k = URL(uri).openConnection() as HttpURLConnection
                k.connectTimeout = 30_000; k.readTimeout = 30_000
                val kode = k.responseCode
                val alamat = k.url.toString()   // after redirects
                val kepala = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
                k.headerFields.forEach { (n, v) -> if (n != null) kepala[n] = v.joinToString(", ") }
                val jenis = kepala["Content-Type"] ?: ""
                // An error status (404…) still has its page in the error stream.
                val isi = if (kode >= 400) k.errorStream else k.inputStream
                if (!jenis.substringBefore(';').trim().equals("text/html", true) ||
                    kepala["Content-Disposition"]?.trim()?.startsWith("attachment", true) == true
                ) {
                    val r = WebResponse(alamat, kepala, isi).apply { koneksi = k }
                    lapor { contentDelegate?.onExternalResponse(this, r); panah() }
                    return@thread
                }
                val set = runCatching { Charset.forName(jenis.substringAfter("charset=", "").trim('"', ' ')) }
                    .getOrDefault(Charsets.UTF_8)
                val teks = isi?.use { String(it.readBytes(), set) } ?: ""
                lapor { if (catat) catat(alamat); tampil(alamat, judulDari(teks), true); panah() }
            } catch (e: Exception) {
                // Codes as HalamanGalat reads them; any other failure gets 0, which it shows as a
                // plain "failed" page. Category 3 is this stand-in's number for network errors.
                val galat = WebRequestError(when (e) {
                    is UnknownHostException -> 37
                    is ConnectException -> 35
                    is SocketTimeoutException -> 51
                    else -> 0
                }, 3)
                lapor {
                    if (catat) catat(uri)
                    navigationDelegate?.onLoadError(this, uri, galat)?.accept({ d -> if (d != null) tampil(d) })
                    panah()
                }
            }
        }
    }

    private fun judulDari(teks: String) = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        .find(teks)?.groupValues?.get(1)?.replace(Regex("\\s+"), " ")?.trim()

    /** Reports run on the main looper, and not at all once the session is closed. */
    private fun lapor(f: () -> Unit) { utama.post { if (isOpen) f() } }

    private fun catat(uri: String) {
        while (riwayat.size > posisi + 1) riwayat.removeAt(riwayat.size - 1)
        riwayat.add(uri); posisi = riwayat.size - 1
    }

    private fun tampil(alamat: String, judul: String? = null, html: Boolean = false) {
        navigationDelegate?.onLocationChange(this, alamat, emptyList(), false)
        progressDelegate?.onPageStart(this, alamat)
        if (html) {
            progressDelegate?.onSecurityChange(this, ProgressDelegate.SecurityInformation(alamat.startsWith("https:", true)))
            contentDelegate?.onTitleChange(this, judul)
            progressDelegate?.onProgressChange(this, 100)
        } else if (judul != null) contentDelegate?.onTitleChange(this, judul)
        progressDelegate?.onPageStop(this, true)
    }

    private fun panah() {
        navigationDelegate?.onCanGoBack(this, posisi > 0)
        navigationDelegate?.onCanGoForward(this, posisi < riwayat.size - 1)
    }

    /** Delegasi aksi ekstensi per sesi; disimpan saja karena ekstensi tak pernah berjalan. */
    class SessionController internal constructor() {
        private val aksi = HashMap<WebExtension, WebExtension.ActionDelegate?>()
        fun setActionDelegate(ext: WebExtension, d: WebExtension.ActionDelegate?) { aksi[ext] = d }
    }

    interface NavigationDelegate {
        fun onLocationChange(session: GeckoSession, url: String?, perms: List<PermissionDelegate.ContentPermission>, hasUserGesture: Boolean) {}
        fun onLoadError(session: GeckoSession, uri: String?, error: WebRequestError): GeckoResult<String>? = null
        fun onCanGoBack(session: GeckoSession, bisa: Boolean) {}
        fun onCanGoForward(session: GeckoSession, bisa: Boolean) {}
        fun onNewSession(session: GeckoSession, uri: String): GeckoResult<GeckoSession>? = null
    }

    interface ProgressDelegate {
        fun onPageStart(session: GeckoSession, url: String) {}
        fun onProgressChange(session: GeckoSession, progress: Int) {}
        fun onPageStop(session: GeckoSession, ok: Boolean) {}
        fun onSecurityChange(session: GeckoSession, info: SecurityInformation) {}

        class SecurityInformation(val isSecure: Boolean)
    }

    interface ContentDelegate {
        fun onTitleChange(session: GeckoSession, title: String?) {}
        fun onCloseRequest(session: GeckoSession) {}
        fun onFullScreen(session: GeckoSession, fullScreen: Boolean) {}
        fun onExternalResponse(session: GeckoSession, response: WebResponse) {}
    }

    interface PermissionDelegate {
        class ContentPermission
    }

    /** Prompts answer with a [PromptResponse]; a null result means the prompt is dismissed. */
    interface PromptDelegate {
        fun onAlertPrompt(s: GeckoSession, p: AlertPrompt): GeckoResult<PromptResponse>? = null
        fun onButtonPrompt(s: GeckoSession, p: ButtonPrompt): GeckoResult<PromptResponse>? = null
        fun onTextPrompt(s: GeckoSession, p: TextPrompt): GeckoResult<PromptResponse>? = null
        fun onBeforeUnloadPrompt(s: GeckoSession, p: BeforeUnloadPrompt): GeckoResult<PromptResponse>? = null
        fun onChoicePrompt(s: GeckoSession, p: ChoicePrompt): GeckoResult<PromptResponse>? = null
        fun onPopupPrompt(s: GeckoSession, p: PopupPrompt): GeckoResult<PromptResponse>? = null

        /** Jawaban untuk halaman: [nilai] pilihan pengguna, null bila ditutup. */
        class PromptResponse(val nilai: Any?)

        abstract class BasePrompt(val title: String?) {
            fun dismiss() = PromptResponse(null)
        }

        class AlertPrompt(title: String?, val message: String?) : BasePrompt(title)

        class ButtonPrompt(title: String?, val message: String?) : BasePrompt(title) {
            enum class Type { POSITIVE, NEGATIVE }
            fun confirm(t: Type) = PromptResponse(t)
        }

        class TextPrompt(title: String?, val message: String?, val defaultValue: String?) : BasePrompt(title) {
            fun confirm(teks: String) = PromptResponse(teks)
        }

        class BeforeUnloadPrompt : BasePrompt(null) {
            fun confirm(a: AllowOrDeny) = PromptResponse(a)
        }

        class PopupPrompt : BasePrompt(null) {
            fun confirm(a: AllowOrDeny) = PromptResponse(a)
        }

        class ChoicePrompt(title: String?, val message: String?, val type: Type, val choices: Array<Choice>) : BasePrompt(title) {
            enum class Type { SINGLE, MULTIPLE }

            class Choice(
                val id: String, val label: String, val selected: Boolean = false, val disabled: Boolean = false,
                val separator: Boolean = false, val items: Array<Choice>? = null,
            )

            fun confirm(c: Choice) = PromptResponse(c.id)
            fun confirm(ids: Array<String>) = PromptResponse(ids)
        }
    }
}
