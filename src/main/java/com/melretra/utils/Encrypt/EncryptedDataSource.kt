/*
 * Decrypts media read through an ExoPlayer DataSource by wrapping the upstream source in a
 * CipherInputStream. open builds the cipher, opens the upstream at the block boundary at or before
 * the requested position, and stores the stream in a field. read pulls decrypted bytes from that
 * stream, and close clears it. Calls must come in the order open, read, close.
 */
package com.melretra.utils.Encrypt

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSourceInputStream
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.Assertions
import com.melretra.utils.key_encrypt
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.SecretKeySpec

class EncryptedDataSource(private var upstream: DataSource) :
    DataSource {
    /**
     * Set by open and cleared by close. While it is null, read fails its not-null check.
     */
    private var cipherInputStream: CipherInputStream? = null
    private val ALGORITHM = "AES"
    private val TRANSFORMATION = "AES"

    override fun open(dataSpec: DataSpec): Long {
        val cipher = getCipherInitDecrypt()
        // AES/ECB blocks decrypt alone: open at the block holding the position, drop the bytes before it.
        val skip = (dataSpec.position % 16).toInt()
        // For example, position 37 gives a skip of 5. The upstream opens at 32, and five decrypted
        // bytes are discarded.
        val inputStream = DataSourceInputStream(upstream, dataSpec.buildUpon().setPosition(dataSpec.position - skip).build())
        cipherInputStream = CipherInputStream(inputStream, cipher)
        inputStream.open()
        repeat(skip) { cipherInputStream!!.read() }
        // The length is always reported as unknown, whatever dataSpec.length says, so the player
        // reads until end of input.
        return C.LENGTH_UNSET.toLong()
    }

    override fun addTransferListener(transferListener: TransferListener) {

    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        Assertions.checkNotNull(cipherInputStream)
        val bytesRead: Int = cipherInputStream!!.read(buffer, offset, readLength)
        return if (bytesRead < 0) C.RESULT_END_OF_INPUT else bytesRead
    }

    override fun getUri(): Uri {
        return upstream.getUri()!!
    }

    override fun close() {
        // The upstream is closed only when open has created a stream, so a second close does
        // nothing.
        if (cipherInputStream != null) {
            cipherInputStream = null
            upstream.close()
        }
    }

    /**
     * Each open builds a fresh cipher from key_encrypt's bytes in the platform default charset.
     */
    fun getCipherInitDecrypt(): Cipher {
        val cipher: Cipher = Cipher.getInstance(TRANSFORMATION)
        val keyEncrypt = key_encrypt.toByteArray()
        val secretKeySpec = SecretKeySpec(keyEncrypt, ALGORITHM)

        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec)
        return cipher
    }

}
