package com.sollanix.selancar

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.mozilla.geckoview.ContentBlocking
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings
import org.mozilla.geckoview.WebExtension

/**
 * Pemilik runtime GeckoView (Gecko) dengan DNS over HTTPS, serta ekstensi bawaan
 * uBlock Origin dan ekstensi hemat.
 */
class Selancar : Application() {

    lateinit var runtime: GeckoRuntime
        private set

    /** Instance ekstensi uBlock Origin yang sudah terpasang. */
    var ublock: WebExtension? = null
        private set

    /** Callback yang menunggu uBlock selesai dipasang. */
    private val menungguUblock = ArrayList<(WebExtension) -> Unit>()

    /** Permintaan kuki yang menunggu balasan ekstensi hemat, dicocokkan berdasarkan id permintaan. */
    internal val tungguKuki = ConcurrentHashMap<String, CompletableFuture<List<Kuki>>>()

    /**
     * Runs `f` at once if uBlock is already installed. Otherwise it is queued until the install
     * succeeds. If the install fails, queued callbacks never run.
     */
    fun saatUblockSiap(f: (WebExtension) -> Unit) {
        ublock?.let { f(it); return }
        menungguUblock.add(f)
    }

    /** Port ke ekstensi hemat, terisi setelah ekstensi membuka kanal. */
    internal var portHemat: WebExtension.Port? = null

    @Suppress("DEPRECATION")
    fun mulai() {
        // Second and later calls return here, so the runtime and both built-in extensions are set
        // up only once per process.
        if (::runtime.isInitialized) return
        // The config file is rewritten before the settings are built, so `configFilePath` always
        // points at prefs matching this code.
        val configFile = tulisKonfig()
        val settings = GeckoRuntimeSettings.Builder()
            // TRR mode 3: hanya DoH.
            .trustedRecursiveResolverMode(3)
            .trustedRecursiveResolverUri(DOH)
            .configFilePath(configFile.absolutePath)
            .aboutConfigEnabled(false)
            .consoleOutput(false)
            // Safe Browsing: matikan cek online oleh browser.
            .contentBlocking(
                ContentBlocking.Settings.Builder()
                    .safeBrowsing(ContentBlocking.SafeBrowsing.NONE)
                    .build()
            )
            .build()
        runtime = GeckoRuntime.create(this, settings)

        // Pasang uBlock Origin sebagai ekstensi bawaan (built-in -> resource://android/assets/ublock/).
        runtime.webExtensionController
            .ensureBuiltIn("resource://android/assets/ublock/", UBLOCK_ID)
            .accept(
                { ext -> if (ext != null) { ublock = ext; menungguUblock.forEach { it(ext) }; menungguUblock.clear() } },
                { e -> Log.e("Selancar", "uBlock Origin gagal dipasang", e) }
            )

        // Ekstensi hemat: terima kanal port "selancar" darinya.
        runtime.webExtensionController
            .ensureBuiltIn("resource://android/assets/hemat/", HEMAT_ID)
            .accept(
                { ext ->
                    if (ext != null) ext.setMessageDelegate(object : WebExtension.MessageDelegate {
                        override fun onConnect(port: WebExtension.Port) {
                            // The most recently connected port replaces any earlier one, and all
                            // later messages go to it.
                            portHemat = port
                            port.setDelegate(object : WebExtension.PortDelegate {
                                override fun onPortMessage(message: Any, port: WebExtension.Port) {
                                    // Balasan kuki: cocokkan dengan permintaan yang menunggu.
                                    if (message is JSONObject) {
                                        // `optString` gives "" when the key is missing. An empty
                                        // id means the message is not a cookie reply.
                                        val id = message.optString("kuki").takeIf { it.isNotEmpty() }
                                        if (id != null) {
                                            // Removing before completing means each request is
                                            // completed at most once. A reply that arrives after
                                            // the timeout finds nothing and is dropped.
                                            tungguKuki.remove(id)
                                                ?.complete(BerkasKuki.urai(message.optJSONArray("daftar")))
                                        }
                                    }
                                }

                                override fun onDisconnect(port: WebExtension.Port) {
                                    // Cleared only if the closing port is still the current one,
                                    // so an older port disconnecting late cannot wipe a newer
                                    // connection.
                                    if (portHemat === port) portHemat = null
                                }
                            })
                            // Sends the stored super-hemat state as soon as the channel opens,
                            // instead of waiting for the next toggle.
                            kirimSuperHemat()
                        }
                    }, "selancar")
                },
                { e -> Log.e("Selancar", "ekstensi hemat gagal dipasang", e) }
            )

    }

    /** Tanya ekstensi hemat kuki milik situs `domain`. Menunggu paling lama 4 detik.
     *  Null bila port ekstensi belum terhubung, pengiriman gagal, atau balasan tak datang. */
    fun mintaKuki(domain: String): List<Kuki>? {
        // This blocks for up to 4 seconds, so it must not run on the main thread. There, the
        // posted send could not run before the wait ends, and the call would always return null.
        val port = portHemat ?: return null   // port ekstensi belum terhubung
        val id = java.lang.Long.toHexString(System.nanoTime())   // id permintaan
        val tunggu = CompletableFuture<List<Kuki>>()
        // The future is registered before the message is posted, so even an immediate reply finds
        // its entry.
        tungguKuki[id] = tunggu
        // Pesan dikirim lewat main thread; bila gagal, permintaan langsung selesai dengan null.
        Handler(Looper.getMainLooper()).post {
            runCatching { port.postMessage(JSONObject().put("kuki", id).put("domain", domain)) }
                .onFailure { tungguKuki.remove(id)?.complete(null) }
        }
        return try {
            tunggu.get(4, TimeUnit.SECONDS)
        } catch (_: Exception) {
            // On timeout or interrupt, the entry is dropped so the map does not grow and a late
            // reply is ignored.
            tungguKuki.remove(id); null
        }
    }

    // Super hemat default MATI (disimpan lewat SharedPreferences).
    private val simpanan get() = getSharedPreferences("selancar", MODE_PRIVATE)
    /**
     * SharedPreferences `apply` updates the in-memory value at once, so `kirimSuperHemat` already
     * reads the new state.
     */
    var superHemat: Boolean
        get() = simpanan.getBoolean("superHemat", false)
        set(nilai) { simpanan.edit().putBoolean("superHemat", nilai).apply(); kirimSuperHemat() }

    /** Kirim status super-hemat ke ekstensi hemat, bila port-nya sudah terbuka. */
    internal fun kirimSuperHemat() {
        // Does nothing when no port is open. The current state is sent again on the next connect.
        portHemat?.postMessage(JSONObject().put("superHemat", superHemat))
    }

    /** Tulis GeckoView runtime config (DoH ON, kebiasaan spekulatif OFF). Dibaca sekali di startup. */
    private fun tulisKonfig(): File {
        val file = File(filesDir, "geckoview-config.yaml")
        file.writeText(
            """
            prefs:
              network.trr.mode: 3
              network.trr.uri: "$DOH"
              network.trr.bootstrapAddr: "1.1.1.1"
              network.dns.echconfig.enabled: true
              network.dns.http3_echconfig.enabled: true
              dom.disable_open_during_load: true
              media.autoplay.default: 5
              media.autoplay.blocking_policy: 2
              network.prefetch-next: false
              network.dns.disablePrefetch: true
              network.predictor.enabled: false
              network.http.speculative-parallel-limit: 0
              browser.urlbar.speculativeConnect.enabled: false
              network.captive-portal-service.enabled: false
              network.connectivity-service.enabled: false
              browser.safebrowsing.malware.enabled: false
              browser.safebrowsing.phishing.enabled: false
              browser.safebrowsing.downloads.enabled: false
            """.trimIndent() + "\n"
        )
        return file
    }

    companion object {
        /**
         * This same URI is used in both the runtime settings and the config file, so changing it
         * here changes both.
         */
        const val DOH = "https://mozilla.cloudflare-dns.com/dns-query"
        const val UBLOCK_ID = "uBlock0@raymondhill.net"
        const val HEMAT_ID = "hemat@selancar"
        const val BERANDA = "resource://android/assets/beranda.html"
        // Varian Pro memakai fragmen #pro; bila status Pro gagal dibaca, pakai beranda biasa.
        fun beranda(): String = if (runCatching { Pro.aktif() }.getOrDefault(false))
            "$BERANDA#pro" else BERANDA
        // Beranda dikenali tanpa memandang fragmen.
        fun adalahBeranda(u: String?): Boolean = u?.substringBefore('#') == BERANDA
    }
}
