package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import androidx.core.graphics.ColorUtils

/** Barra dos dois tempos: trilho + preenchimento em gradiente azul→verde. Com [dim] o preenchimento fica mais escuro. */
class HalvesBar(context: Context) : View(context) {
    companion object {
        private val BAR = intArrayOf(Color.parseColor("#38BDF8"), Color.parseColor("#3DDC84"))
        // Paradas de cor de [colorAt]: verde → azul → amarelo → vermelho.
        private val STOPS = intArrayOf(
            Color.parseColor("#3DDC84"), Color.parseColor("#38BDF8"), Color.parseColor("#FACC15"), Color.parseColor("#EF4444")
        )
        private val POSITIONS = floatArrayOf(0f, 0.4f, 0.75f, 1f)

        /** Cor da faixa verde→azul→amarelo→vermelho na posição [p] (0..1). */
        fun colorAt(p: Float): Int {
            val t = p.coerceIn(0f, 1f)
            // Picks the first stop at or above t. For t=0.5, i=2 and a=1, so f=(0.5-0.4)/0.35≈0.29
            // between blue and yellow.
            val i = (1 until POSITIONS.size).firstOrNull { t <= POSITIONS[it] } ?: (POSITIONS.size - 1)
            val a = i - 1
            val f = ((t - POSITIONS[a]) / (POSITIONS[i] - POSITIONS[a])).coerceIn(0f, 1f)
            return ColorUtils.blendARGB(STOPS[a], STOPS[i], f)
        }
    }

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#26FFFFFF") }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private var first = 0f
    private var second = 0f
    private var dim = false

    fun set(firstFrac: Float, secondFrac: Float, dimmed: Boolean) { first = firstFrac; second = secondFrac; dim = dimmed; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Whole pixels. For h=10 and w=100, the gap is 12 and each half is 44, so the right bar
        // starts at 56.
        val gap = (h * 1.2f).toInt().toFloat()          // espaço central entre as duas barras
        val half = ((w - gap) / 2f).toInt().toFloat()
        val cap = h / 2f
        // 1º tempo à esquerda, 2º tempo à direita.
        drawBar(canvas, half, h, cap, 0f, first)
        // Anchored to the right edge, so rounding slack widens the gap and not the bars.
        drawBar(canvas, half, h, cap, w - half, second)
    }

    private fun drawBar(canvas: Canvas, half: Float, h: Float, cap: Float, left: Float, frac: Float) {
        canvas.drawRoundRect(left, 0f, left + half, h, cap, cap, track)   // trilho completo
        if (frac <= 0f) return
        fill.shader = LinearGradient(left, 0f, left + half, 0f, BAR, null, Shader.TileMode.CLAMP)
        // When dimmed, alpha 110 of 255 darkens the fill against the track.
        fill.alpha = if (dim) 110 else 255
        canvas.save()
        // Recorta o preenchimento proporcional a [frac], da esquerda para a direita.
        canvas.clipRect(left, 0f, left + half * frac, h)
        canvas.drawRoundRect(left, 0f, left + half, h, cap, cap, fill)
        canvas.restore()
    }
}
