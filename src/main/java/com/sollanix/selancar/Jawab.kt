package com.sollanix.selancar

import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse

/** Amplop jawaban sekali-pakai untuk dialog: [hasil] hanya diselesaikan sekali,
    jawaban berikutnya diabaikan. */
internal class Jawab {
    val hasil = GeckoResult<PromptResponse>()
    private var selesai = false
    /**
     * Only the first response reaches hasil; every later call does nothing.
     */
    fun complete(x: PromptResponse) { if (!selesai) { selesai = true; hasil.complete(x) } }
}
