package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import kotlin.math.PI
import kotlin.math.sin

/**
 * Faixa animada de fundo: três ondas de aurora translúcidas que se movem
 * com o relógio, sob uma vinheta escura no topo.
 */
internal class AuroraBand(
    context: Context,
    private val tv: NativeTv,
) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val t = clockSeconds()
        val bands = intArrayOf(
            Color.parseColor("#8B6CF6"),   // sombra roxa
            Color.parseColor("#22C7E8"),   // ciano
            Color.parseColor("#3EF0A3"),   // verde-menta
        )
        val periods = floatArrayOf(9f, 6.5f, 12f)
        for (i in 0 until 3) {
            // 1, -1, 1: a banda do meio corre no sentido oposto
            val phase = (if (i == 1) -1f else 1f) * (t % periods[i] / periods[i])
            // Baselines sit at 28%, 48% and 68% of the height.
            val baseY = h * (0.28f + 0.2f * i)
            path.reset()
            path.moveTo(0f, h)
            var x = 0f
            while (x <= w + 8) {
                // x / w * 2 puts two full wavelengths across the width.
                val wave = sin((x / w * 2.0 + phase) * 2.0 * PI).toFloat()
                val y = baseY - tv.px(9) * wave
                path.lineTo(x, y)
                x += 12f
            }
            path.lineTo(w, h)
            path.close()
            paint.color = bands[i]
            // Alpha is set after color, because setting the color replaces the alpha.
            paint.alpha = 56
            c.drawPath(path, paint)
        }
        // Vinheta: a aurora expira no céu, não no piso.
        paint.shader = LinearGradient(
            0f, 0f, 0f, h, Color.argb(255, 10, 15, 36), Color.TRANSPARENT, Shader.TileMode.CLAMP,
        )
        paint.alpha = 255
        c.drawRect(0f, 0f, w, h * 0.55f, paint)
        // Cleared so the next frame's bands draw in flat color instead of the vignette gradient.
        paint.shader = null

        nextFrame(40)
    }
}
