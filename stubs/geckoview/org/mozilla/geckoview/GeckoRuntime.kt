// Stand-in for GeckoView (Mozilla's browser engine, package org.mozilla.geckoview), which no
// registry here serves. The runtime, its settings and its extension controller. Settings are
// taken and not used: the stand-in has no DNS over HTTPS, config file or safe browsing.
// Built-in extensions are recorded, never run, so no extension ever opens a port.
package org.mozilla.geckoview

import android.content.Context

class GeckoRuntime private constructor(internal val context: Context) {
    val webExtensionController = WebExtensionController()

    companion object {
        fun create(context: Context, settings: GeckoRuntimeSettings): GeckoRuntime = GeckoRuntime(context.applicationContext)
    }
}

class GeckoRuntimeSettings private constructor() {
    class Builder {
        fun trustedRecursiveResolverMode(mode: Int) = this
        fun trustedRecursiveResolverUri(uri: String) = this
        fun configFilePath(path: String) = this
        fun aboutConfigEnabled(aktif: Boolean) = this
        fun consoleOutput(aktif: Boolean) = this
        fun contentBlocking(settings: ContentBlocking.Settings) = this
        fun build() = GeckoRuntimeSettings()
    }
}

object ContentBlocking {
    object SafeBrowsing { const val NONE = 0 }

    class Settings private constructor() {
        class Builder {
            fun safeBrowsing(jenis: Int) = this
            fun build() = Settings()
        }
    }
}

class WebExtensionController internal constructor() {
    /** Ekstensi bawaan di [location]: selesai dengan id dan lokasinya; kodenya tidak dijalankan. */
    fun ensureBuiltIn(location: String, id: String): GeckoResult<WebExtension> =
        GeckoResult.fromValue(WebExtension(id, location))
}
