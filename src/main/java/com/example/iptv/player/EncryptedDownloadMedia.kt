package com.example.iptv.player

import com.example.iptv.data.DownloadCrypto
import java.io.File
import java.io.RandomAccessFile
import javax.crypto.Cipher
import uk.co.caprica.vlcj.media.callback.seekable.SeekableCallbackMedia

/**
 * Driven by vlcj's SeekableCallbackMedia: the VLC core asks the Java side for data (read/seek callbacks);
 * here the ciphertext is read by position and CTR-decrypted; the whole plaintext never lands in a file.
 * On seek, rebuilding the CTR stream at the target offset is all it takes.
 */
internal class EncryptedDownloadMedia(
    private val encFile: File,
    private val contentKey: ByteArray,
    private val ctrIv: ByteArray
) : SeekableCallbackMedia() {
    private var raf: RandomAccessFile? = null
    private var cipher = DownloadCrypto.decryptCipherAt(contentKey, ctrIv, 0L)
    private var cipherBuf = ByteArray(0)

    /**
     * Size reported is the ciphertext length; CTR keeps plaintext the same length.
     */
    override fun onGetSize(): Long = encFile.length()

    override fun onOpen(): Boolean = runCatching {
        raf = RandomAccessFile(encFile, "r")
        // Reset the keystream to offset 0 on every open so a reopened stream does not continue
        // from an earlier counter position.
        cipher = DownloadCrypto.decryptCipherAt(contentKey, ctrIv, 0L)
        true
    }.getOrElse { false }

    override fun onRead(buffer: ByteArray, bufferSize: Int): Int {
        val f = raf ?: return -1
        // The scratch buffer only grows and is reused across reads.
        if (cipherBuf.size < bufferSize) cipherBuf = ByteArray(bufferSize)
        val n = f.read(cipherBuf, 0, bufferSize)
        // CTR output has the same length as its input, so n encrypted bytes become n plaintext
        // bytes at the start of buffer, and the counter advances by n in step with the file
        // pointer.
        if (n > 0) cipher.update(cipherBuf, 0, n, buffer, 0)
        return n
    }

    override fun onSeek(offset: Long): Boolean {
        val f = raf ?: return false
        return runCatching {
            f.seek(offset)
            // The cipher is rebuilt for the new offset because the old one's counter matches the
            // previous position and would produce garbage.
            cipher = DownloadCrypto.decryptCipherAt(contentKey, ctrIv, offset)
            true
        }.getOrElse { false }
    }

    override fun onClose() {
        runCatching { raf?.close() }
        raf = null
    }
}
