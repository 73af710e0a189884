package com.sollanix.selancar

/** Milidetik sebagai m:ss, atau h:mm:ss mulai satu jam — mis. 0:05, 1:05:09. */
fun teksWaktu(ms: Long): String {
    val dtk = ms / 1000
    return if (dtk >= 3600) "%d:%02d:%02d".format(dtk / 3600, dtk / 60 % 60, dtk % 60)
    else "%d:%02d".format(dtk / 60, dtk % 60)
}
