/*
 * Supplies omnibox address suggestions from the in-memory visit history. The filter's background
 * step ranks the current Riwayat.salinan snapshot with Riwayat.cocok, publishResults stores that
 * list in saran and notifies the view, and getView draws each entry as a two-line row built by
 * buatBaris. Because salinan does not read the disk, suggestions stay empty until something has
 * called Riwayat.muat.
 */
package com.sollanix.selancar

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Isian omnibox memakai komponen bawaan AutoCompleteTextView; adapter ini hanya
 * mengubah ketikan menjadi saran berdasarkan riwayat kunjungan sungguhan.
 */
class SaranAlamat(private val ctx: Context) : BaseAdapter(), Filterable {
    private var saran: List<Kunjungan> = emptyList()

    override fun getCount(): Int = saran.size
    override fun getItem(i: Int): Kunjungan = saran[i]
    override fun getItemId(i: Int): Long = i.toLong()

    override fun getView(i: Int, lama: View?, induk: ViewGroup): View {
        // A recycled row is reused only if it is a LinearLayout; buatBaris adds the title first
        // and the address second, which the child casts below rely on.
        val baris = (lama as? LinearLayout) ?: buatBaris()
        val k = saran[i]
        (baris.getChildAt(0) as TextView).text = k.judul.ifBlank { k.alamatPendek }
        (baris.getChildAt(1) as TextView).text = k.alamatPendek
        return baris
    }

    /**
     * Converts dp to pixels and truncates the result, so 16 dp at a density of 2.0 becomes 32 px.
     */
    private fun dp(n: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), ctx.resources.displayMetrics).toInt()

    private fun buatBaris(): LinearLayout {
        val baris = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
        }
        val judul = TextView(ctx).apply {
            setTextColor(ctx.getColor(R.color.buih))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val alamat = TextView(ctx).apply {
            setTextColor(ctx.getColor(R.color.redup))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        baris.addView(judul)
        baris.addView(alamat)
        return baris
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(q: CharSequence?): Filter.FilterResults {
            // Blank or whitespace-only input yields no suggestions, because cocok returns an empty
            // list for an empty trimmed query; it returns at most eight matches by default.
            val hasil = Riwayat.cocok(Riwayat.salinan(), q?.toString().orEmpty())
            return Filter.FilterResults().apply { values = hasil; count = hasil.size }
        }

        override fun publishResults(q: CharSequence?, r: Filter.FilterResults?) {
            @Suppress("UNCHECKED_CAST")
            saran = r?.values as? List<Kunjungan> ?: emptyList()
            // Tanpa saran: data dinyatakan tidak sah; selain itu cukup beri tahu perubahan.
            if (saran.isEmpty()) notifyDataSetInvalidated() else notifyDataSetChanged()
        }

        // The field is filled with the full URL, scheme included, not the short address shown in
        // the row.
        override fun convertResultToString(hasil: Any?): CharSequence =
            (hasil as? Kunjungan)?.url.orEmpty()
    }
}
