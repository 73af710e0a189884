/*
 * Verifies a Pro licence token offline and turns it into a StatusLisensi. baca splits the token
 * into a base64url payload and signature, converts the 64-byte raw signature to DER through keDer,
 * and checks it against the public key with SHA256withECDSA. Only after that does it parse the
 * JSON payload. Every failure, from malformed text to a bad signature or a mismatched field,
 * yields null rather than an exception. lebihKuat compares two statuses so a caller can keep the
 * stronger one.
 */
package com.sollanix.selancar

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/**
 * Token Pro = "payload.tanda" (base64url), ditandatangani ECDSA (SHA256withECDSA, tanda 64 byte
 * r||s), diverifikasi offline di sini terhadap kunci publik penerbit.
 */
object Lisensi {
    const val APP = "selancar"
    const val KUNCI_PUBLIK = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEmEZKmHlEgI89jjWu/XtAlmcCWRGzoHcr95VLdFaN4PaYdSb73V5fPLaHA83fC6x9X1AV1d2jG1srGsIqQLoE7A=="

    fun baca(token: String?, idPerangkat: String, kini: Long,
             kunciPublik: String = KUNCI_PUBLIK): StatusLisensi? {
        if (token.isNullOrEmpty()) return null
        // Exactly one dot is required, so a token like "a.b.c" splits into three parts and is
        // rejected.
        val bagian = token.split('.'); if (bagian.size != 2) return null
        val payload = try { dariB64u(bagian[0]) } catch (e: IllegalArgumentException) { return null }
        val sig = try { dariB64u(bagian[1]) } catch (e: IllegalArgumentException) { return null }
        // The signature must be raw r||s of exactly 32 bytes each, because keDer slices at fixed
        // offsets.
        if (sig.size != 64) return null
        // Any failure while loading the key or verifying, including a malformed key string, is
        // treated as an invalid signature.
        val sah = try {
            val kf = KeyFactory.getInstance("EC")
            val pub = kf.generatePublic(X509EncodedKeySpec(
                Base64.getDecoder().decode(kunciPublik)))
            Signature.getInstance("SHA256withECDSA").apply {
                initVerify(pub); update(payload)
            }.verify(keDer(sig))
        } catch (e: Exception) { false }
        if (!sah) return null
        return try {
            val o = JSONObject(String(payload, Charsets.UTF_8))
            // Token hanya sah untuk versi 1, aplikasi ini, dan perangkat ini.
            if (o.getInt("v") != 1 || o.getString("app") != APP || o.getString("id") != idPerangkat) null
            else {
                val sampai = o.getLong("sampai")
                // A zero expiry is accepted regardless of kini. Otherwise kini must be strictly
                // before sampai, so kini == sampai already counts as expired.
                if (sampai == 0L || kini < sampai) StatusLisensi(o.getString("sumber"), sampai) else null
            }
        } catch (e: Exception) { null }
    }

    /**
     * A null new status never wins and a null old one always loses. When neither is selamanya, the
     * later sampai wins: 200 beats 100, but 100 against 100 gives false.
     */
    fun lebihKuat(baru: StatusLisensi?, lama: StatusLisensi?): Boolean = when {
        baru == null -> false
        lama == null -> true
        lama.selamanya -> false
        baru.selamanya -> true
        else -> baru.sampai > lama.sampai
    }

    private fun dariB64u(s: String): ByteArray =
        Base64.getUrlDecoder().decode(s)

    // Tanda P1363 (r||s, 32+32 byte) → DER SEQUENCE { INTEGER r, INTEGER s } untuk Signature JCA.
    private fun keDer(p1363: ByteArray): ByteArray {
        // BigInteger drops leading zero bytes and prepends 0x00 when the top bit is set, so r may
        // become 33 bytes and stays positive in DER.
        fun bilangan(b: ByteArray) = BigInteger(1, b).toByteArray()
        val r = bilangan(p1363.copyOfRange(0, 32))
        val s = bilangan(p1363.copyOfRange(32, 64))
        val isi = ByteArrayOutputStream().apply {
            write(2); write(r.size); write(r)
            write(2); write(s.size); write(s)
        }.toByteArray()
        return ByteArrayOutputStream().apply {
            write(0x30); write(isi.size); write(isi)
        }.toByteArray()
    }
}
