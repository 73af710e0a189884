// Stand-in for GeckoView (Mozilla's browser engine, package org.mozilla.geckoview), which no
// registry here serves. A plain FrameLayout that holds the session set on it; it draws no page.
// capturePixels gives a Bitmap of the view as it is drawn.
package org.mozilla.geckoview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

class GeckoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var sesi: GeckoSession? = null
    val session: GeckoSession? get() = sesi

    fun setSession(s: GeckoSession) { sesi = s }

    fun releaseSession(): GeckoSession? = sesi.also { sesi = null }

    /** A view not yet laid out still gives a 1×1 bitmap. */
    fun capturePixels(): GeckoResult<Bitmap> {
        val b = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
        draw(Canvas(b))
        return GeckoResult.fromValue(b)
    }
}
