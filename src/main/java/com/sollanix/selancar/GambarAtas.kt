package com.sollanix.selancar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

/** Gambar yang dipatok ke LEBAR wadahnya dan dipangkas di bawah — bukan di tengahnya.

    Skalanya ditetapkan menurut lebar saja: lebar gambar selalu pas dengan lebar
    view; tingginya boleh lebih dari wadah, dan kelebihannya dibuang dari bawah. */
class GambarAtas : AppCompatImageView {
    constructor(c: Context) : this(c, null)
    constructor(c: Context, a: AttributeSet?) : super(c, a) {
        // MATRIX is needed, or the imageMatrix set in pasMatriks is not applied.
        scaleType = ImageView.ScaleType.MATRIX
        clipToOutline = true          // dipangkas mengikuti outline bersudut melengkung
        // Sudut melengkung 10dp.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) {
                o.setRoundRect(0, 0, v.width, v.height, 10f * resources.displayMetrics.density)
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The scale depends on the width, so it is recomputed after every layout.
        pasMatriks()
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        pasMatriks()
    }

    private fun pasMatriks() {
        val d = drawable ?: return
        val lebar = width
        // Before the first layout the width is 0, and a drawable may have no intrinsic width; in
        // either case the matrix is left as it is.
        if (lebar == 0 || d.intrinsicWidth <= 0) return
        // Skala tunggal menurut lebar, dari puncak ke bawah.
        val s = lebar.toFloat() / d.intrinsicWidth
        imageMatrix = Matrix().apply { setScale(s, s) }
    }
}
