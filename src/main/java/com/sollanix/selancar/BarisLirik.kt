package com.sollanix.selancar

/** Satu baris lirik tersinkron: posisi di lagu (ms) dan teksnya. */
data class BarisLirik(val ms: Long, val teks: String)
