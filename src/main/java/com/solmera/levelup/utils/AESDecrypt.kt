package com.solmera.levelup.utils

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts the site's userDetails cookie: the Base64 of a 16-byte IV followed by the
 * AES/CBC/PKCS5Padding ciphertext, under the 32-byte key that the site encrypts with.
 */
class AESDecrypt {

    private val key = "levelup-user-details-aes256-key!".toByteArray()

    /**
     * The "=" padding may be missing. Any value that doesn't decode or decrypt gives null.
     */
    fun decrypt(value: String): String? = try {
        val bytes = Base64.decode(value, Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(bytes, 0, 16))
        String(cipher.doFinal(bytes, 16, bytes.size - 16))
    } catch (e: Exception) {
        null
    }
}
