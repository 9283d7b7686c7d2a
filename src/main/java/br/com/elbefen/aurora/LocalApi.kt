package br.com.elbefen.aurora

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Respostas nativas a pedidos da página sob um caminho reservado do site:
 * `$base/local/thumb?url=<vídeo>&t=<ms>` devolve em JPEG o quadro do vídeo remoto mais próximo de t
 * (um a cada 10 s). Os quadros vizinhos vêm junto, do mais próximo ao mais distante, e ficam em
 * um ThumbCache por vídeo. Qualquer outro pedido segue normalmente (null).
 */
class LocalApi(private val base: String) {
    private val caches = HashMap<String, ThumbCache>()

    fun handle(req: WebResourceRequest): WebResourceResponse? {
        val u = req.url
        if (!u.toString().startsWith(base.trimEnd('/') + PATH)) return null
        val video = u.getQueryParameter("url")
        val ms = u.getQueryParameter("t")?.toLongOrNull()
        if (video == null || ms == null || ms < 0) return answer(400, null)
        val cache = synchronized(caches) { caches.getOrPut(video) { ThumbCache() } }
        val index = ((ms + 5_000) / 10_000).toInt()
        val jpeg = cache.get(index) ?: synchronized(cache) { cache.get(index) ?: grab(video, ms, index, cache) }
        return answer(if (jpeg == null) 404 else 200, jpeg)
    }

    /** Abre o vídeo uma vez e extrai o quadro pedido e os vizinhos que faltam, em ordem de distância. */
    private fun grab(video: String, ms: Long, index: Int, cache: ThumbCache): ByteArray? {
        val mmr = runCatching { FrameGrabber.open(video) }.getOrNull() ?: return null
        try {
            val last = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?.let { (it / 10_000).toInt() } ?: (index + NEIGHBOURS)
            val wanted = (index - NEIGHBOURS..index + NEIGHBOURS).filter { it in 0..last && cache.get(it) == null }
            for (i in wanted.sortedWith(ThumbDistance(ms))) {
                val bmp = FrameGrabber.grab(mmr, i * 10_000_000L, WIDTH) ?: continue
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
                bmp.recycle()
                cache.put(i, out.toByteArray())
            }
        } finally {
            runCatching { mmr.release() }
        }
        return cache.get(index)
    }

    private fun answer(status: Int, jpeg: ByteArray?) = WebResourceResponse(
        "image/jpeg", null, status, when (status) { 200 -> "OK"; 400 -> "Bad Request"; else -> "Not Found" },
        mapOf("Cache-Control" to "max-age=3600"), ByteArrayInputStream(jpeg ?: ByteArray(0))
    )

    companion object {
        const val PATH = "/local/thumb"
        /** Largura dos quadros, em px. */
        const val WIDTH = 320
        private const val NEIGHBOURS = 2
    }
}
