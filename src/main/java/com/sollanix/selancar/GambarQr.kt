/*
 * Turns a QR code drawn as SVG into its side length and module coordinates, then paints each
 * module as a black square on a white ARGB bitmap; bitmap depends on baca and returns null
 * whenever parsing fails.
 */
package com.sollanix.selancar

import android.graphics.Bitmap
import android.graphics.Color

/** Kode QR dari SVG: baca ukurannya (viewBox) dan modul-modulnya, lalu jadikan bitmap. */
object GambarQr {

    private val modul = Regex("""M(\d+) (\d+)h1v1h-1z""")
    private val kotak = Regex("""viewBox="0 0 (\d+) (\d+)"""")

    fun baca(svg: String): Pair<Int, List<Pair<Int, Int>>>? {
        val ukuran = kotak.find(svg)?.groupValues?.get(1)?.toIntOrNull() ?: return null
        val daftar = modul.findAll(svg)
            .map { it.groupValues[1].toInt() to it.groupValues[2].toInt() }
            .toList()
        // Null unless there is at least one module and every coordinate lies below the viewBox
        // width, so bitmap never writes past its pixel array.
        if (daftar.isEmpty() || daftar.any { it.first >= ukuran || it.second >= ukuran }) return null
        return ukuran to daftar
    }

    /** Bitmap hitam-putih, tiap modul [skala] x [skala] piksel; null bila SVG tak terbaca. */
    fun bitmap(svg: String, skala: Int = 12): Bitmap? {
        val qr = baca(svg) ?: return null
        val sisi = qr.first
        val modulQr = qr.second
        val lebar = sisi * skala
        val piksel = IntArray(lebar * lebar) { Color.WHITE }
        for ((x, y) in modulQr) {
            for (dy in 0 until skala) {
                // Start index of pixel row y*skala+dy at the module's left edge; e.g. side 25,
                // skala 12 gives lebar 300, and module (2,1) with dy 0 starts at 3624.
                val base = ((y * skala + dy) * lebar) + x * skala
                for (dx in 0 until skala) piksel[base + dx] = Color.BLACK
            }
        }
        return Bitmap.createBitmap(piksel, lebar, lebar, Bitmap.Config.ARGB_8888)
    }
}
