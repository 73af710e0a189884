package com.sollanix.selancar

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Memetakan hasil `yt-dlp -j` (objek `formats[]`) jadi pilihan kualitas untuk dropdown:
 * satu entri per tinggi dari [TINGGI] yang punya format, lalu satu entri “Suara <EXT>”.
 */
object PilihanMutu {

    /** Tinggi batas untuk pilihan awal (lihat [awal]). */
    const val BAWAAN = 480

    /** Tinggi yang dicoba, dari tertinggi; tiap tinggi menerima kandidat 0.9–1.0× tinggi itu. */
    private val TINGGI = listOf(1080, 720, 540, 480, 360, 240, 144)

    /** Kunci yang tak ada atau null dianggap ada; "none" atau kosong berarti tidak ada. */
    private fun ada(d: JSONObject, k: String): Boolean {
        // A missing codec key means unknown, and it is counted as present so such formats still
        // qualify.
        if (!d.has(k) || d.isNull(k)) return true
        val v = d.optString(k)
        return v != "none" && v.isNotEmpty()
    }

    /** `min(width, height)` menangani video potret (lebar<tinggi). Kembalian 0 = tinggi tak diketahui. */
    private fun tinggi(d: JSONObject): Int {
        val h = d.optInt("height", 0)
        val w = d.optInt("width", 0)
        // A portrait stream of 1080×1920 yields 1080, so it lands in the 1080p bucket.
        return if (w > 0 && h > 0) minOf(w, h) else h
    }

    /** Video-saja dengan codec VP8/VP9/AV1 tidak dipakai untuk digabung dengan audio m4a. */
    private fun bisaDigabung(d: JSONObject): Boolean {
        val c = d.optString("vcodec").lowercase()
        return !(c.startsWith("vp8") || c.startsWith("vp08") ||
                 c.startsWith("vp9") || c.startsWith("vp09") ||
                 c.startsWith("av01") || c.startsWith("av1"))
    }

    private fun id(d: JSONObject): String = d.optString("format_id")

    /**
     * The output lists video choices from highest height down, with the single audio choice always
     * last. The list is never empty.
     */
    fun dari(info: JSONObject): List<Pilihan> {
        /** Kandidat: id format (gabungan "video,audio" untuk mux), tinggi, ukuran, H.264 atau bukan. */
        data class Calon(
            val format: String,
            val tinggi: Int,
            val ukuran: Long,
            val avc: Boolean,
        )

        // A missing "formats" acts as empty and yields the single default choice.
        val array = info.optJSONArray("formats") ?: JSONArray()
        val durasi = info.optDouble("duration", 0.0)
        val semua = (0 until array.length()).map { array.getJSONObject(it) }
            // Storyboard mhtml (sprite pratinjau), bukan video.
            .filter { it.optString("ext") != "mhtml" && !it.optString("protocol").startsWith("mhtml") }

        if (semua.isEmpty()) {
            // tak ada metadata format → satu pilihan bawaan
            return listOf(Pilihan("Video", ukuran(info, durasi), false, "b"))
        }

        val gabungan = semua.filter { ada(it, "vcodec") && ada(it, "acodec") && tinggi(it) > 0 }
        val videoSaja = semua.filter {
            ada(it, "vcodec") && !ada(it, "acodec") &&
                tinggi(it) > 0 && it.optString("ext") == "mp4" && bisaDigabung(it)
        }
        val audio = semua.filter { !ada(it, "vcodec") && ada(it, "acodec") }
        // abr bisa tak ada → pakai tbr.
        val m4a = audio.filter { it.optString("ext") == "m4a" }
            .maxByOrNull { it.optDouble("abr", it.optDouble("tbr", 0.0)) }
        // Ukuran trek audio yang ditambahkan ke tiap kandidat gabungan.
        val bagianAudio = m4a?.let { ukuran(it, durasi) } ?: 0L

        val kandidat = buildList {
            // The prefix "avc1" marks H.264, which ranks first in each bucket.
            for (f in gabungan) add(Calon(id(f), tinggi(f), ukuran(f, durasi), f.optString("vcodec").startsWith("avc1")))
            // Video-saja mp4 digabung dengan audio m4a terbaik; ukuran dijumlah hanya bila ukuran video diketahui.
            if (m4a != null) for (f in videoSaja) {
                val ukuranVideo = ukuran(f, durasi)
                add(Calon(
                    id(f) + "," + id(m4a),
                    tinggi(f),
                    if (ukuranVideo > 0) ukuranVideo + bagianAudio else 0L,
                    f.optString("vcodec").startsWith("avc1"),
                ))
            }
        }

        val out = mutableListOf<Pilihan>()
        for (t in TINGGI) {
            // The bucket is [0.9t, t] with integer division, e.g. 1080 → 972..1080 and 540 →
            // 486..540. The buckets do not overlap, so a height such as 500 matches none of them
            // and reaches the fallback below.
            val lo = t * 9 / 10
            val th = kandidat.filter { it.tinggi in lo..t }
            if (th.isEmpty()) continue
            // Utamakan H.264, lalu yang terkecil (ukuran tak diketahui di belakang).
            val k = th.sortedWith(compareByDescending<Calon> { it.avc }
                .thenBy { if (it.ukuran > 0) it.ukuran else Long.MAX_VALUE }).first()
            out += Pilihan("${t}p", k.ukuran, false, k.format)
        }

        // Tak ada kandidat yang masuk tahap tinggi mana pun: ambil yang terkecil.
        if (out.isEmpty() && kandidat.isNotEmpty()) {
            // Candidates with unknown size (0) sort last, so a sized one wins if any exists.
            val k = kandidat.minBy { if (it.ukuran > 0) it.ukuran else Long.MAX_VALUE }
            out += Pilihan("${k.tinggi}p", k.ukuran, false, k.format)
        }

        // Tanpa tinggi sama sekali: cari stream gabungan ber-id "hd"/"sd".
        if (out.isEmpty())
            for (nama in listOf("hd", "sd")) {
                val f = semua.firstOrNull { id(it).lowercase(Locale.ROOT) == nama &&
                    ada(it, "vcodec") && ada(it, "acodec") && tinggi(it) == 0 } ?: continue
                out += Pilihan(nama.uppercase(Locale.ROOT), ukuran(f, durasi), false, id(f))
            }

        // Satu opsi audio-saja, diberi label kontainernya.
        val suara = m4a ?: audio.maxByOrNull { it.optDouble("abr", 0.0) }
        suara?.let {
            val label = it.optString("ext").uppercase(Locale.ROOT).ifBlank { "Audio" }
            out += Pilihan("Suara $label", ukuran(it, durasi), true, id(it))
        }

        if (out.isEmpty()) out += Pilihan("Video", 0, false, "b")
        return out
    }

    /** Indeks awal: video pertama yang tingginya ≤ [BAWAAN], kalau tak ada video terakhir, kalau tak ada video 0. */
    fun awal(p: List<Pilihan>): Int {
        val video = p.withIndex().filter { !it.value.audio }
        // A null height counts as above BAWAAN, so labels without a height are never picked by the
        // ≤ rule.
        return (video.firstOrNull { (GerbangMutu.tinggi(it.value) ?: Int.MAX_VALUE) <= BAWAAN }
            ?: video.lastOrNull())?.index ?: 0
    }

    /** filesize → filesize_approx → tbr × durasi → 0 (ukuran tak diketahui). */
    fun ukuran(o: JSONObject, durasi: Double): Long {
        val nyata = o.optLong("filesize", 0)
        if (nyata > 0) return nyata
        val ukira = o.optLong("filesize_approx", 0)
        if (ukira > 0) return ukira
        val tbr = o.optDouble("tbr", 0.0)
        // tbr is in kbit/s, so multiplying by 1000/8 gives bytes per second. For example, tbr 128
        // over 60 s gives 128 × 125 × 60 = 960000 bytes.
        if (tbr > 0 && durasi > 0) return (tbr * 1000.0 / 8.0 * durasi).toLong()
        return 0L
    }

    /** Teks ukuran dalam KB/MB/GB; "? MB" bila tak diketahui. */
    fun teksUkuran(b: Long): String {
        val lokal = Locale("id")
        return when {
            b <= 0L -> "? MB"
            b < (1L shl 20) -> "${b / 1024} KB"
            // Between 1 MiB and 10 MiB one decimal is shown with the Indonesian locale, e.g.
            // 5500000 → "5,2 MB".
            b < (10L shl 20) -> String.format(lokal, "%.1f MB", b / (1024.0 * 1024))
            b < (1024L shl 20) -> String.format(lokal, "%.0f MB", b / (1024.0 * 1024))
            else -> String.format(lokal, "%.1f GB", b / (1024.0 * 1024 * 1024))
        }
    }
}
