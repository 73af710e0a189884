/*
 * Shows GeckoView page prompts as AppCompat dialogs on the given activity. Each handler creates a
 * Jawab, builds a dialog through dialog(), and wires the buttons and the dismiss listener to
 * complete it with the prompt's response. It then shows the dialog and returns jawab.hasil for
 * GeckoView to wait on. Choice prompts first flatten nested groups into one list, and popup
 * requests are denied without a dialog.
 */
package com.sollanix.selancar

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PromptDelegate
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ButtonPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse

/** Dialog prompt GeckoView dengan gaya R.style.Dialog. */
class Prompt(private val a: Activity) : PromptDelegate {

    /**
     * A null or blank title is skipped, so the dialog gets no title at all.
     */
    private fun dialog(judul: String?): AlertDialog.Builder =
        AlertDialog.Builder(a, R.style.Dialog).apply {
            if (!judul.isNullOrBlank()) setTitle(judul)
        }

    override fun onAlertPrompt(
        s: GeckoSession, p: PromptDelegate.AlertPrompt
    ): GeckoResult<PromptResponse> {
        val jawab = Jawab()
        // OK has no handler; pressing it just dismisses the dialog, so the dismiss listener is
        // what answers the page.
        dialog(p.title)
            .setMessage(p.message)
            .setPositiveButton("OK", null)
            .setOnDismissListener { jawab.complete(p.dismiss()) }
            .show()
        return jawab.hasil
    }

    override fun onButtonPrompt(
        s: GeckoSession, p: PromptDelegate.ButtonPrompt
    ): GeckoResult<PromptResponse> {
        val jawab = Jawab()
        // Android runs a button's listener before dismissing the dialog, so the confirm response
        // reaches jawab before the dismiss listener fires.
        dialog(p.title).setMessage(p.message)
            .setPositiveButton("OK") { _, _ -> jawab.complete(p.confirm(ButtonPrompt.Type.POSITIVE)) }
            .setNegativeButton("Batal") { _, _ -> jawab.complete(p.confirm(ButtonPrompt.Type.NEGATIVE)) }
            .setOnDismissListener { jawab.complete(p.dismiss()) }
            .show()
        return jawab.hasil
    }

    override fun onTextPrompt(
        s: GeckoSession, p: PromptDelegate.TextPrompt
    ): GeckoResult<PromptResponse> {
        val jawab = Jawab()
        // A null default value gives an empty field.
        val teks = EditText(a).apply { setText(p.defaultValue ?: "") }
        // Cancel has no handler, so a cancel reaches GeckoView only as p.dismiss() through the
        // dismiss listener.
        dialog(p.title).setMessage(p.message).setView(teks)
            .setPositiveButton("OK") { _, _ -> jawab.complete(p.confirm(teks.text.toString())) }
            .setNegativeButton("Batal", null)
            .setOnDismissListener { jawab.complete(p.dismiss()) }
            .show()
        return jawab.hasil
    }

    override fun onBeforeUnloadPrompt(
        s: GeckoSession, p: PromptDelegate.BeforeUnloadPrompt
    ): GeckoResult<PromptResponse> {
        val jawab = Jawab()
        // Closing the dialog any other way, such as the back key or a tap outside, counts as DENY,
        // so the page stays.
        dialog("Tinggalkan halaman?").setMessage("Isian yang belum disimpan bisa hilang.")
            .setPositiveButton("Tinggalkan") { _, _ ->
                jawab.complete(p.confirm(AllowOrDeny.ALLOW))
            }
            .setNegativeButton("Tetap di sini") { _, _ ->
                jawab.complete(p.confirm(AllowOrDeny.DENY))
            }
            .setOnDismissListener { jawab.complete(p.confirm(AllowOrDeny.DENY)) }
            .show()
        return jawab.hasil
    }

    override fun onChoicePrompt(
        s: GeckoSession, p: PromptDelegate.ChoicePrompt
    ): GeckoResult<PromptResponse> {
        val jawab = Jawab()
        val opsi = ArrayList<ChoicePrompt.Choice>()
        // Options inside groups are lifted into opsi so their indexes line up with the labels
        // shown.
        flatten(opsi, p.choices, 0)
        val label = opsi.map { it.label }.toTypedArray()
        val builder = dialog(p.title ?: p.message)

        if (p.type != ChoicePrompt.Type.MULTIPLE) {
            // When nothing is selected, indexOfFirst gives -1, which setSingleChoiceItems takes as
            // no checked item.
            val pilih = opsi.indexOfFirst { it.selected }
            // Tapping a disabled option does nothing and keeps the dialog open. For example, with
            // opsi [A, B(disabled)], tapping B leaves it open.
            builder.setSingleChoiceItems(label, pilih) { di, i ->
                if (!opsi[i].disabled) {
                    jawab.complete(p.confirm(opsi[i]))
                    di.dismiss()
                }
            }
        } else {
            // The tap listener updates terpilih, and the OK handler reads it. Ticking 0 and 2 of
            // [A, B, C] sends the ids of A and C.
            val terpilih = opsi.map { it.selected }.toBooleanArray()
            builder.setMultiChoiceItems(label, terpilih) { _, i, masuk ->
                terpilih[i] = masuk
            }.setPositiveButton("OK") { _, _ ->
                jawab.complete(p.confirm(opsi.filterIndexed { i, _ -> terpilih[i] }.map { it.id }.toTypedArray()))
            }
        }

        builder.setOnDismissListener { jawab.complete(p.dismiss()) }
        builder.show()
        return jawab.hasil
    }

    /** Ratakan grup pilihan bertingkat menjadi satu daftar, tanpa pemisah. */
    private fun flatten(
        keluar: MutableList<ChoicePrompt.Choice>,
        dari: Array<ChoicePrompt.Choice>,
        dalam: Int
    ) {
        for (c in dari) {
            if (c.separator) continue
            // A choice with items is a group: only its members are added, never the group itself.
            if (c.items != null) flatten(keluar, c.items!!, dalam + 1)
            else keluar.add(c)
        }
    }

    /**
     * Popups are denied at once, without showing a dialog.
     */
    override fun onPopupPrompt(
        s: GeckoSession, p: PromptDelegate.PopupPrompt
    ): GeckoResult<PromptResponse> = GeckoResult.fromValue(p.confirm(AllowOrDeny.DENY))
}
