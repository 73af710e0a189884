package com.sollanix.selancar

/**
 * Cakupan pohon SAF-grant, dengan batas komponen (pure): /storage/emulated/0/Music tidak memuat
 * ...Music-Backup sebagai anak. Akhiran ":" = pohon VOLUME (akar sendiri).
 */
object MasukPohon {
    /**
     * The "/" check needs a component boundary: "/x/Music" covers "/x/Music/a" but not
     * "/x/Music-Backup".
     */
    fun cakup(akar: String, target: String): Boolean =
        akar == target || (akar.endsWith(":") && target.startsWith(akar)) || target.startsWith("$akar/")
}
