package com.sollanix.selancar

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Layanan sesi media: satu MediaSession atas pemutar bersama [Putar], agar kendali sistem
 * (notifikasi, layar kunci, headset) ikut mengatur putaran. [Putar.sambungLayanan] tersambung ke sini.
 */
class LayananPutar : MediaSessionService() {
    private var sesi: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        sesi = MediaSession.Builder(this, Putar.pemutar(this)).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = sesi

    override fun onDestroy() {
        // Only the session is released: the player belongs to Putar and keeps living.
        sesi?.release()
        sesi = null
        super.onDestroy()
    }
}
