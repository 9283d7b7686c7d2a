/*
 * Exposes a remote HTTP file to Android media APIs as a MediaDataSource. The constructor sends a
 * one-byte range request to learn the post-redirect URL and the total size, and fails unless the
 * server answers 206. readAt splits each read into 512 KiB blocks fetched on demand through
 * block(), which keeps the 24 most recently used blocks.
 */
package br.com.elbefen.aurora

import android.media.MediaDataSource
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * MediaDataSource sobre um arquivo HTTP acessado por ranges (206), com cache em blocos (LRU).
 */
class HttpRangeSource @Throws(IOException::class) constructor(private val url: String) : MediaDataSource() {
    private var total = -1L
    private var finalUrl = url
    /**
     * With accessOrder true, every get moves the entry to the end, so the eldest entry removed
     * when size exceeds MAX_BLOCKS is the least recently used.
     */
    private val blocks = object : LinkedHashMap<Long, ByteArray>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ByteArray>?) = size > MAX_BLOCKS
    }

    init {
        CLIENT.newCall(request(url, 0, 0)).execute().use { r ->
            finalUrl = r.request.url.toString()
            if (r.code != 206) throw IOException("O servidor não aceita leitura parcial (HTTP ${r.code})")
            // For example, "bytes 0-0/1048576" gives 1048576; a missing or malformed header leaves
            // -1, which the next check rejects.
            total = r.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull() ?: -1
        }
        if (total <= 0) throw IOException("Tamanho do arquivo desconhecido")
    }

    private fun request(u: String, a: Long, b: Long) = Request.Builder().url(u)
        .header("User-Agent", USER_AGENT).header("Accept", "*/*")
        .header("Range", "bytes=$a-$b").build()

    /**
     * Synchronized because even a lookup reorders the access-ordered map.
     */
    @Synchronized
    @Throws(IOException::class)
    private fun block(index: Long): ByteArray {
        blocks[index]?.let { return it }
        val a = index * BLOCK
        // The last block is cut at total-1; with total 600000, index 1 requests 524288-599999.
        val b = minOf(total - 1, a + BLOCK - 1)
        val data = CLIENT.newCall(request(finalUrl, a, b)).execute().use { r ->
            if (r.code != 206) throw IOException("HTTP ${r.code}")
            r.body?.bytes() ?: ByteArray(0)
        }
        blocks[index] = data
        return data
    }

    @Throws(IOException::class)
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= total) return -1
        var done = 0
        var pos = position
        while (done < size && pos < total) {
            val chunk = block(pos / BLOCK)
            val within = (pos % BLOCK).toInt()
            val n = minOf(size - done, chunk.size - within)
            // Stops if a block came back shorter than expected, such as an empty body, which would
            // otherwise loop forever.
            if (n <= 0) break
            System.arraycopy(chunk, within, buffer, offset + done, n)
            done += n
            pos += n
        }
        return if (done == 0) -1 else done
    }

    override fun getSize() = total

    @Synchronized
    override fun close() { blocks.clear() }

    private companion object {
        const val BLOCK = 512 * 1024L
        const val MAX_BLOCKS = 24
        const val USER_AGENT = "VLC/3.0.18 LibVLC/3.0.18"
        val CLIENT = OkHttpClient.Builder()
            .followRedirects(true).followSslRedirects(true)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }
}
