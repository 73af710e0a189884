// Stand-in for GeckoView (Mozilla's browser engine, package org.mozilla.geckoview), which no
// registry here serves. What a load hands back: a response the engine does not show, a load
// error with its code, and a yes/no answer for prompts.
package org.mozilla.geckoview

import java.io.InputStream
import java.net.URLConnection

/** Respons yang tidak ditampilkan; [body] masih terbuka. Nama header tak peka huruf besar. */
class WebResponse(val uri: String, val headers: Map<String, String>, val body: InputStream?) {
    internal var koneksi: URLConnection? = null

    fun setReadTimeoutMillis(ms: Long) { koneksi?.readTimeout = ms.toInt() }
}

class WebRequestError(val code: Int, val category: Int)

enum class AllowOrDeny { ALLOW, DENY }
