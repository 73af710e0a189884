// Stand-in for GeckoView (Mozilla's browser engine, package org.mozilla.geckoview), which no
// registry here serves. GeckoResult: a value or an error that arrives once, later or at once.
package org.mozilla.geckoview

/** Hasil yang selesai sekali; [accept] menerima nilai atau galatnya, juga bila sudah selesai. */
class GeckoResult<T> {
    private var selesai = false
    private var nilai: T? = null
    private var salah: Throwable? = null
    private val penunggu = ArrayList<Pair<(T?) -> Unit, ((Throwable) -> Unit)?>>()

    fun complete(v: T?) = selesaikan(v, null)

    fun completeExceptionally(e: Throwable) = selesaikan(null, e)

    /** Callbacks run on the thread that completes, or at once when already complete. */
    fun accept(ok: (T?) -> Unit, galat: ((Throwable) -> Unit)? = null) {
        synchronized(this) { if (!selesai) { penunggu.add(ok to galat); return } }
        jalankan(ok, galat)
    }

    private fun selesaikan(v: T?, e: Throwable?) {
        // Only the first completion counts; callbacks run outside the lock.
        val daftar = synchronized(this) {
            if (selesai) return
            selesai = true; nilai = v; salah = e
            penunggu.toList().also { penunggu.clear() }
        }
        daftar.forEach { jalankan(it.first, it.second) }
    }

    private fun jalankan(ok: (T?) -> Unit, galat: ((Throwable) -> Unit)?) {
        val e = salah
        if (e == null) ok(nilai) else galat?.invoke(e)
    }

    companion object {
        fun <T> fromValue(v: T?): GeckoResult<T> = GeckoResult<T>().apply { complete(v) }
    }
}
