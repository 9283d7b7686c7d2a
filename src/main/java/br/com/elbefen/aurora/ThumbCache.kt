package br.com.elbefen.aurora

import android.util.LruCache

/**
 * Sizes are byte-array lengths, so the cap is 16 MiB of thumbnail data.
 */
internal class ThumbCache : LruCache<Int, ByteArray>(16 * 1024 * 1024) {
    override fun sizeOf(key: Int, value: ByteArray): Int = value.size
}
