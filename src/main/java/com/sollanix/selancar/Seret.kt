package com.sollanix.selancar

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * Tombol yang bisa digeser di dalam wadahnya. Saat dilepas, tombol melekat ke tepi kiri/kanan
 * terdekat dengan animasi, dan sisi serta posisi vertikalnya disimpan lewat SharedPreferences
 * sehingga muncul lagi di posisi yang sama. Ketukan tanpa geseran tetap menjadi klik biasa.
 */
object Seret {

    /** Lekatkan tombol ke tepi kiri/kanan terdekat; kembalikan pasangan (kiri, atas) baru dengan
     *  `atas` terkunci ke `[tepi, wadahT - tinggi - tepi]`. */
    fun tempel(
        kiri: Float, atas: Float, lebar: Int, tinggi: Int,
        wadahL: Int, wadahT: Int, tepi: Int,
    ): Pair<Float, Float> {
        val batasKiri = tepi.toFloat()
        // If the container is narrower than the button plus both margins, the right bound
        // collapses onto the left. Example: 100 - 80 - 16 = 4 becomes 16.
        val batasKanan = (wadahL - lebar - tepi).toFloat().coerceAtLeast(batasKiri)
        val batasAtas = tepi.toFloat()
        val batasBawah = (wadahT - tinggi - tepi).toFloat().coerceAtLeast(batasAtas)
        // The side is chosen by the button's centre. Example: kiri 300, lebar 100 gives centre
        // 350, which is below 500 for wadahL 1000, so the button snaps left.
        val x = if (kiri + lebar / 2f < wadahL / 2f) batasKiri else batasKanan
        val y = atas.coerceIn(batasAtas, batasBawah)
        return x to y
    }

    /** Pasang seret + klik biasa ke `v`. Posisi dipulihkan dari SharedPreferences berdasarkan
     *  `kunci` setiap kali `v` atau wadahnya di-layout. */
    @SuppressLint("ClickableViewAccessibility")
    fun pasang(v: View, kunci: String) {
        val pref = v.context.getSharedPreferences("seret", Context.MODE_PRIVATE)
        val ambang = ViewConfiguration.get(v.context).scaledTouchSlop
        val tepi = (16f * v.resources.displayMetrics.density).toInt()
        // `v` must already have a View parent, or this cast throws.
        val wadah = v.parent as View

        // Pulihkan posisi tersimpan, hanya bila `v` dan wadahnya sudah punya ukuran.
        val pulihkan = {
            if (v.width != 0 && wadah.width != 0 && pref.contains("$kunci.y")) {
                val kanan = pref.getBoolean("$kunci.kanan", true)
                // Passing the full container width or 0 as x only steers `tempel` to the right or
                // left edge.
                val tepiX = if (kanan) wadah.width.toFloat() else 0f
                // The stored y is a 0..1 fraction of the vertical travel. Example: 0.5 with wadah
                // 1000, v 100, tepi 40 gives 40 + 0.5 * 820 = 450.
                val tepiY = tepi + pref.getFloat("$kunci.y", 1f) * (wadah.height - v.height - tepi * 2)
                val (x, y) = tempel(tepiX, tepiY, v.width, v.height, wadah.width, wadah.height, tepi)
                taruh(v, x, y)
            }
        }
        v.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> pulihkan() }
        // `pulihkan` juga perlu ukuran `wadah`, yang bisa saja belum di-layout di titik ini.
        wadah.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> pulihkan() }
        // Titik sentuh pertama, sudut kiri-atas view saat sentuh awal, dan apakah sentuhan
        // sudah di-interpretasikan sebagai seret (true) atau masih ketuk biasa (false).
        var sentuhX = 0f; var sentuhY = 0f
        var viewX = 0f; var viewY = 0f
        var seret = false

        v.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    sentuhX = ev.rawX; sentuhY = ev.rawY
                    viewX = v.left + v.translationX; viewY = v.top + v.translationY
                    seret = false
                    v.isPressed = true   // umpan balik sentuh
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - sentuhX; val dy = ev.rawY - sentuhY
                    // Squared distances are compared so no square root is needed.
                    if (!seret && (dx * dx + dy * dy) > ambang * ambang) {
                        seret = true
                        v.isPressed = false
                        v.parent.requestDisallowInterceptTouchEvent(true)   // jangan biarkan induk merebut geseran
                    }
                    if (seret) {
                        // While dragging, the button is clamped to the bare container. The margin
                        // is applied on release by `tempel`.
                        val x = (viewX + dx).coerceIn(0f, (wadah.width - v.width).toFloat())
                        val y = (viewY + dy).coerceIn(0f, (wadah.height - v.height).toFloat())
                        taruh(v, x, y)
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    v.isPressed = false
                    if (!seret) {
                        v.performClick()   // jalankan listener setOnClickListener
                    } else {
                        val kiriMutlak = v.left + v.translationX
                        val atasMutlak = v.top + v.translationY
                        val (x, y) = tempel(kiriMutlak, atasMutlak, v.width, v.height, wadah.width, wadah.height, tepi)
                        v.animate().translationX(x - v.left).translationY(y - v.top)
                            .setDuration(180L).start()
                        // The minimum of 1 avoids dividing by zero when the button barely fits.
                        val rentangY = (wadah.height - v.height - tepi * 2).coerceAtLeast(1)
                        pref.edit()
                            .putBoolean("$kunci.kanan", x > tepi.toFloat())
                            .putFloat("$kunci.y", ((y - tepi) / rentangY).coerceIn(0f, 1f))
                            .apply()
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    // A cancelled drag returns to the last saved position, if one exists.
                    if (seret) pulihkan()
                    true
                }
                else -> false
            }
        }
    }

    private fun taruh(v: View, x: Float, y: Float) {
        // Only translation changes, so the button moves without a relayout.
        v.translationX = x - v.left
        v.translationY = y - v.top
    }
}
