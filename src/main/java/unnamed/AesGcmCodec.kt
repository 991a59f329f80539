/*
 * Encrypts and decrypts AES-GCM with a 128-bit tag, using one cipher and one 64 KiB output buffer
 * that every call reuses. An instance serves one thread at a time, and each returned buffer is
 * overwritten by the next call. The encrypt output puts the nonce ahead of the ciphertext so that
 * decrypt can read it back from the front.
 */
package unnamed

import java.nio.ByteBuffer
import java.security.Key

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

class AesGcmCodec {
    val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
    val m: ByteBuffer = ByteBuffer.allocate(1 shl 16)

    // output holds the aad (if any), the nonce, then the ciphertext
    fun encryptAesGcm(n: ByteBuffer, key: Key, nonce: ByteArray, aad: ByteArray? = null): ByteBuffer {
        return cipher.run {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
            m
                .cl()
                .run {
                    if (aad != null) {
                        updateAAD(aad)
                        put(aad)
                    } else this
                }
                .put(nonce)
                .run {
                    // doFinal writes the ciphertext and its 16-byte tag after the nonce, then the
                    // flip makes the buffer readable from the aad or nonce onward.
                    doFinal(n, this)
                    fl()
                }
        }
    }

    // the nonce is read from the head of n
    fun decryptAesGcm(n: ByteBuffer, key: Key, nonceSize: Int, aad: ByteArray? = null): ByteBuffer {
        return cipher.run {
            // When the encrypted data carried aad, n must already be positioned past those bytes.
            // A tag mismatch makes doFinal throw AEADBadTagException.
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, ByteArray(nonceSize).apply { n.get(this) }))
            if (aad != null) {
                updateAAD(aad)
            }
            doFinal(n, m.cl())
            m.fl()
        }
    }
}
