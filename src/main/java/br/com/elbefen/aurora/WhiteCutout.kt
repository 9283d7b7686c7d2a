package br.com.elbefen.aurora

import android.graphics.Bitmap
import android.graphics.Color
import coil.size.Size
import coil.transform.Transformation

/**
 * Transforma o fundo branco/claro de uma imagem em transparente.
 *
 *  1) Marca "fundo certo" = branco-puro (>226 nos 3 canais) conectado às arestas.
 *  2) Um passe de fringe: pixel claro (luminância >196) encostado em pixel
 *     já marcado vira marcado (tira a orla esbranquiçada do antisserrilhado).
 *  3) Pixel restante que TOCA algo marcado e é claro (luminância >165) fica
 *     semitransparente; os demais ficam como estão.
 */
internal class WhiteCutout : Transformation {
    /**
     * Coil caches results under this key, so any change to the output needs a new key.
     */
    override val cacheKey: String = "white-cutout-v2"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val w = input.width; val h = input.height; val n = w * h
        val px = IntArray(n)
        input.getPixels(px, 0, w, 0, 0, w, h)
        val clear = BooleanArray(n)
        // A pixel is marked before it is queued and never queued twice, so n slots are enough.
        val queue = IntArray(n)
        var qh = 0; var qt = 0

        // Integer luminance weighted 0.3 R, 0.6 G and 0.1 B.
        fun lum(p: Int): Int = ((p shr 16 and 0xFF) * 3 + (p shr 8 and 0xFF) * 6 + (p and 0xFF)) / 10
        fun nearWhite(p: Int): Boolean =
            (p shr 16 and 0xFF) > 226 && (p shr 8 and 0xFF) > 226 && (p and 0xFF) > 226

        fun push(i: Int) { if (!clear[i] && nearWhite(px[i])) { clear[i] = true; queue[qt++] = i } }
        fun touches(i: Int): Boolean {
            // Uses only the four side neighbours, not the diagonals.
            val x = i % w; val y = i / w
            return (x > 0 && clear[i - 1]) || (x < w - 1 && clear[i + 1]) ||
                (y > 0 && clear[i - w]) || (y < h - 1 && clear[i + w])
        }

        // Passe 1: fundo certo conectado às arestas.
        for (x in 0 until w) { push(x); push((h - 1) * w + x) }
        for (y in 0 until h) { push(y * w); push(y * w + w - 1) }
        while (qh < qt) {
            val i = queue[qh++]
            val x = i % w; val y = i / w
            if (x > 0) push(i - 1); if (x < w - 1) push(i + 1)
            if (y > 0) push(i - w); if (y < h - 1) push(i + w)
        }

        // Passe 2: fringe claro encostado no que já foi marcado (1 camada).
        val toAdd = ArrayList<Int>()
        for (i in 0 until n) if (!clear[i] && touches(i) && lum(px[i]) > 196) toAdd.add(i)
        for (i in toAdd) clear[i] = true

        // Render: marcado = transparente; borda clara = semitransparente.
        val out = IntArray(n)
        for (i in 0 until n) {
            out[i] = when {
                clear[i] -> Color.TRANSPARENT
                // Keeps the RGB and sets alpha to 0x90 (144 of 255).
                touches(i) && lum(px[i]) > 165 -> (px[i] and 0x00FFFFFF) or (0x90 shl 24)
                else -> px[i]
            }
        }

        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(out, 0, w, 0, 0, w, h)
        return result
    }
}
