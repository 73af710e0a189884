package com.sollanix.selancar

/** Status lisensi: sumbernya dan batas masa berlakunya.
 *  `sampai == 0` berarti berlaku selamanya. */
data class StatusLisensi(val sumber: String, val sampai: Long) {
    /**
     * 0 marks no expiry, so no real limit can be 0.
     */
    val selamanya get() = sampai == 0L
}
