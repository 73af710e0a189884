package com.sollanix.selancar

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/** Satukan video + suara jadi satu berkas mp4.

    Kita memakai pemisah (MediaExtractor) untuk membaca contoh mentah dari masing-
    masing jalur, lalu menulisnya ke penggerai (MediaMuxer) yang sama dengan
    rotation hint video — sehingga orientasi video terjaga. */
object Gabung {

    /** Apakah berkas punya jalur berawalan [awalan] ("video/" atau "audio/").
        Berkas yang tak bisa dibaca dianggap tidak punya. */
    fun punya(f: File, awalan: String): Boolean = runCatching {
        val x = MediaExtractor()
        try {
            x.setDataSource(f.path)
            (0 until x.trackCount).any {
                x.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(awalan) == true
            }
        } finally { x.release() }
    }.getOrDefault(false)

    /** Rakit satu berkas dari jalur video [video] dan jalur suara [suara] ke [keluar].
        Tiap berkas wajib punya jalur yang dicari; bila tidak, dilempar NoSuchElementException. */
    @Throws(IOException::class)
    fun jalankan(video: File, suara: File, keluar: File) {
        // The muxer is created before either input is opened, so `keluar` is opened for writing
        // even if a required track turns out to be missing; the finally below then releases it.
        val muxer = MediaMuxer(keluar.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // (pemisah, indeks trek di penggerai, format trek)
        data class Jalur(val x: MediaExtractor, val trek: Int, val fmt: MediaFormat)
        val daftar = mutableListOf<Jalur>()
        // Every extractor opened is listed at once, so the finally below releases it even when its
        // file cannot be read or lacks the track.
        val dibuka = mutableListOf<MediaExtractor>()
        try {
            for ((berkas, awalan) in listOf(video to "video/", suara to "audio/")) {
                val x = MediaExtractor().also { dibuka += it }
                x.setDataSource(berkas.path)
                var idx = -1
                for (i in 0 until x.trackCount) {
                    val fmt = x.getTrackFormat(i)
                    if (fmt.getString(MediaFormat.KEY_MIME)!!.startsWith(awalan)) {
                        x.selectTrack(i); idx = i
                        val outFmt = x.getTrackFormat(i)
                        // The orientation hint and every track must be added to the muxer before
                        // start(), so both happen here while the tracks are being chosen.
                        if (awalan == "video/" && outFmt.containsKey(MediaFormat.KEY_ROTATION)) {
                            muxer.setOrientationHint(outFmt.getInteger(MediaFormat.KEY_ROTATION))
                        }
                        // Only the first track of each file that matches the prefix is used; the
                        // break skips any later ones.
                        daftar.add(Jalur(x, muxer.addTrack(outFmt), outFmt)); break
                    }
                }
                if (idx < 0) throw NoSuchElementException("Collection contains no element matching the predicate.")
            }
            muxer.start()
            // sebesar-besar ukuran contoh, dengan lantai 4 MB
            val kapasitas = daftar.maxOf {
                if (it.fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    it.fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0
            }.coerceAtLeast(4 shl 20)
            val buf = ByteBuffer.allocateDirect(kapasitas)
            val info = MediaCodec.BufferInfo()
            // Tracks are written one after another: every video sample first, then every audio
            // sample.
            for (j in daftar) {
                while (true) {
                    buf.clear()
                    val ukur = j.x.readSampleData(buf, 0)
                    // A negative size means this extractor has no more samples.
                    if (ukur < 0) break
                    // The sync flag from the extractor becomes the muxer's key-frame flag. The
                    // offset is 0 because the buffer was cleared before reading.
                    info.set(0, ukur, j.x.sampleTime,
                        if (j.x.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                            MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    muxer.writeSampleData(j.trek, buf, info)
                    j.x.advance()
                }
            }
            muxer.stop()
        } finally {
            // lepas tetap, sekalipun stop/tulis gagal
            dibuka.forEach { it.release() }
            // An error from release is swallowed so it cannot replace an exception already thrown
            // from the try block.
            runCatching { muxer.release() }
        }
    }
}
