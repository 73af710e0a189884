package com.sollanix.selancar

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView

/** Gambar yang selalu jadi persegi: sisinya yang terkecil dari lebar dan tinggi
    ukurannya, dengan sudut melengkung 20dp. */
class KotakPersegi : AppCompatImageView {
    constructor(c: Context) : this(c, null)
    constructor(c: Context, a: AttributeSet?) : super(c, a) {
        // Pangkas ke outline bersudut melengkung.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) {
                // The 20dp radius is converted to pixels; at a density of 2 it is 40 px.
                o.setRoundRect(0, 0, v.width, v.height, 20f * resources.displayMetrics.density)
            }
        }
    }
    override fun onMeasure(w: Int, h: Int) {
        super.onMeasure(w, h)
        // Measured after super so both sides are known. For example, 400 x 300 becomes 300 x 300,
        // which never exceeds either measured side.
        val s = minOf(measuredWidth, measuredHeight)   // sisi terkecil (selalu muat)
        setMeasuredDimension(s, s)
    }
}
