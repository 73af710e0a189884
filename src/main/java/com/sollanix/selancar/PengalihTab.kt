/*
 * Shows the caller's tabs as cards in a two-column grid, where tapping a card selects its tab and
 * its close button or a horizontal swipe closes it. The tab list and the active tab are read
 * through the supplied functions on each bind, so the caller owns the data. The caller must call
 * segarkan after the list changes for the cards to be rebound. tampakkanAktif scrolls the grid to
 * the active tab.
 */
package com.sollanix.selancar

import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/** Grid thumbnail tab, swipe-to-dismiss. */
class PengalihTab(
    private val kisi: RecyclerView,
    private val tabs: () -> List<Tab>,
    private val aktif: () -> Tab,
    private val pilih: (Tab) -> Unit,
    private val tutup: (Tab) -> Unit,
) {
    private val adaptor = Adaptor()

    init {
        kisi.layoutManager = GridLayoutManager(kisi.context, 2)
        kisi.adapter = adaptor
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun onMove(r: RecyclerView, a: RecyclerView.ViewHolder, b: RecyclerView.ViewHolder) = false
            // The tab is looked up by the holder's current position, and getOrNull skips a
            // position outside the list, such as -1 when the holder is no longer bound.
            override fun onSwiped(vh: RecyclerView.ViewHolder, arah: Int) {
                // Swipe = langsung tutup
                tabs().getOrNull(vh.bindingAdapterPosition)?.let { tutup(it) }
            }
            override fun onChildDraw(
                c: Canvas, r: RecyclerView, vh: RecyclerView.ViewHolder,
                dX: Float, dY: Float, aksi: Int, aktifSentuh: Boolean
            ) {
                // Fades the card with swipe distance but never below 0.2 opacity, so a 150 px
                // swipe on a 300 px card gives 0.5.
                vh.itemView.alpha = 1f - (abs(dX) / vh.itemView.width).coerceIn(0f, 0.8f)
                super.onChildDraw(c, r, vh, dX, dY, aksi, aktifSentuh)
            }
            override fun clearView(r: RecyclerView, vh: RecyclerView.ViewHolder) {
                // Holders are recycled, so the fade must be undone here or a reused card would
                // stay translucent.
                vh.itemView.alpha = 1f
                super.clearView(r, vh)
            }
        }).attachToRecyclerView(kisi)
    }

    fun segarkan() { adaptor.notifyDataSetChanged() }
    /**
     * indexOf gives -1 when the active tab is not in the list, and then no scroll happens.
     */
    fun tampakkanAktif() { tabs().indexOf(aktif()).takeIf { it >= 0 }?.let { kisi.scrollToPosition(it) } }

    private inner class Kartu(v: View) : RecyclerView.ViewHolder(v) {
        val huruf: TextView = v.findViewById(R.id.kartuHuruf)
        val judul: TextView = v.findViewById(R.id.kartuJudul)
        val tutupT: ImageButton = v.findViewById(R.id.kartuTutup)
        val gambar: GambarAtas = v.findViewById(R.id.kartuGambar)
    }

    private inner class Adaptor : RecyclerView.Adapter<Kartu>() {
        override fun onCreateViewHolder(p: ViewGroup, jenis: Int) =
            Kartu(LayoutInflater.from(p.context).inflate(R.layout.kartu_tab, p, false))

        override fun onBindViewHolder(k: Kartu, i: Int) {
            val tab = tabs()[i]
            // === compares identity, so only the exact active object gets the highlighted
            // background.
            k.itemView.setBackgroundResource(if (tab === aktif()) R.drawable.kartu_tab_aktif else R.drawable.kartu_tab)
            k.judul.text = tab.namaTampil
            k.huruf.text = AturTab.huruf(tab.url, tab.judul)
            k.huruf.background = GradientDrawable().also {
                it.cornerRadius = 8f
                it.setColor(AturTab.warna(tab.url))
            }
            k.gambar.setImageBitmap(tab.gambar)
            k.itemView.contentDescription = tab.namaTampil
            k.itemView.setOnClickListener { pilih(tab) }
            k.tutupT.setOnClickListener { tutup(tab) }
        }

        override fun getItemCount() = tabs().size
    }
}
