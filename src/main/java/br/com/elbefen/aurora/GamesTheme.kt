package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import android.widget.ImageView

/** Interior do Jogos: cores translúcidas das cartas e painéis, e o fundo de estádio
 *  escurecido. */
object GamesTheme {

    /** Liga o campo. */
    const val STADIUM_BACKGROUND = true

    // Translúcidos à mão.
    val CARD = Color.argb(132, 18, 21, 31)        // rgba(18,21,31,0.52)
    val CARD_MINE = Color.argb(168, 46, 58, 99)   // rgba(46,58,99,0.66)
    val CARD_GREEN = Color.argb(150, 20, 48, 31)
    val CARD_SOFT = Color.argb(86, 18, 21, 31)
    val CARD_GREEN_SOFT = Color.argb(112, 20, 48, 31)

    // Painéis translúcidos da tela de detalhe.
    val PANEL = Color.argb(236, 14, 18, 34)
    val AREA = Color.argb(112, 22, 27, 46)        // rgba(22,27,46,.44)

    // Tab bar da tela de detalhe.
    val TABBAR = Color.argb(214, 8, 10, 20)       // #080A14 a .84

    /** Estádio decodificado em meia resolução e escurecido por um gradiente vertical.
     *  Cacheado por par de alfas: é a mesma imagem para todas as views. */
    @Synchronized
    private fun bake(context: Context, topAlpha: Int, bottomAlpha: Int): Bitmap {
        // Unique per pair while bottomAlpha stays below 1000; alphas 0–255 fit.
        val key = topAlpha * 1000 + bottomAlpha
        baked[key]?.let { return it }
        // 1 amostra em cada 2 pixels
        val opts = BitmapFactory.Options()
        // Half the width and height, so a quarter of the pixels.
        opts.inSampleSize = 2
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888
        val decoded = BitmapFactory.decodeResource(context.resources, R.drawable.bg_stadium, opts)
        // Canvas needs a mutable bitmap. The decoded one is recycled once it has been copied.
        val darkened = decoded.copy(Bitmap.Config.ARGB_8888, true)
        if (darkened != decoded) decoded.recycle()
        val c = Canvas(darkened)
        val p = Paint().apply {
            // Escurecimento progressivo da vertical: topAlpha no topo, bottomAlpha no rodapé.
            shader = LinearGradient(
                0f, 0f, 0f, darkened.height.toFloat(),
                Color.argb(topAlpha, 0x0A, 0x0B, 0x10), Color.argb(bottomAlpha, 0x0A, 0x0B, 0x10), Shader.TileMode.CLAMP)
        }
        c.drawRect(0f, 0f, darkened.width.toFloat(), darkened.height.toFloat(), p)
        // Entries are never evicted, so each distinct alpha pair keeps one bitmap alive. Every
        // backdrop ImageView shares it, so it must not be drawn on or recycled elsewhere.
        baked[key] = darkened
        return darkened
    }

    /** Fundo de estádio escurecido, enquadrado em CENTER_CROP. */
    fun backdrop(context: Context, topAlpha: Int = 196, bottomAlpha: Int = 228): View =
        ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageBitmap(bake(context, topAlpha, bottomAlpha))
        }

    private val baked = HashMap<Int, Bitmap>()
}
