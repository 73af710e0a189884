package com.sollanix.selancar

/**
 * Mengenali URL halaman di situs video yang dikenal.
 */
object SitusVideo {

    private val HOST = listOf(
        "youtube.com", "youtu.be", "instagram.com", "facebook.com", "fb.watch", "tiktok.com",
        "x.com", "twitter.com", "vimeo.com", "dailymotion.com", "twitch.tv", "soundcloud.com",
        "bilibili.tv", "pinterest.com", "reddit.com",
    )
    fun cocok(url: String): Boolean {
        // Non-http URLs and URLs matched by `DilarangUnduh` are rejected before any host check.
        if (!url.startsWith("http") || DilarangUnduh.cocok(url)) return false
        val h = namaHost(url).removePrefix("m.").removePrefix("mobile.")
        // The leading dot accepts subdomains but rejects hosts that merely end in the same
        // letters.
        return HOST.any { h == it || h.endsWith(".$it") }
            // YouTube: hanya halaman watch, shorts, dan live.
            && (!h.endsWith("youtube.com") || Regex("/(watch|shorts/|live/)").containsMatchIn(url))
    }
}
