package com.sollanix.selancar

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SumberDayaTest {
    /** Setiap angka R.java menunjuk sumber daya bernama dan berjenis sama di tabel hasil aapt. */
    @Test
    fun setiapIdRJavaAdaDiTabel() {
        val res = RuntimeEnvironment.getApplication().resources
        for (kelas in R::class.java.declaredClasses) for (f in kelas.declaredFields) {
            if (f.type != Int::class.javaPrimitiveType) continue
            val v = f.getInt(null)
            val nama = "${kelas.simpleName}.${f.name}"
            // Gaya "Tema.Pemutar" adalah R.style.Tema_Pemutar.
            assertEquals(nama, f.name, res.getResourceEntryName(v).replace('.', '_'))
            assertEquals(nama, kelas.simpleName, res.getResourceTypeName(v))
        }
    }
}
