/*
 * Animated voice-assistant orb that redraws on every animation frame: onAttachedToWindow starts
 * the loop and each onDraw schedules the next one. Callers set mode and feed level; each frame
 * eases a smoothed copy toward level and, outside LISTEN, decays level itself. It then draws pulse
 * rings, an accent halo, the gradient orb with its rim, an orbiting arc while thinking, the white
 * mic and two rows of bars, all sized from unit and centred in the view.
 */
package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import kotlin.math.sin

/** Orbe da IA: gradiente escuro polido, halo da cor de acento, anéis de pulso na escuta,
 *  mic branco e barras de captação. */
class VoiceOrb(context: Context, private val accent: Int, private val unit: Float) : View(context) {
    /** 0 = ocioso (pulso lento), 1 = ouvindo (anéis + onda), 2 = pensando (arco orbitando). */
    var mode = IDLE

    var level = 0f               // alvo
    private var smooth = 0f      // suavizado por frame
    /**
     * mutate() gives this view its own drawable state, so the white tint does not change other
     * users of the same resource.
     */
    private val icon = context.getDrawable(R.drawable.ic_nav_mic)!!.mutate().also { it.setTint(Color.WHITE) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun onAttachedToWindow() { super.onAttachedToWindow(); postInvalidateOnAnimation() }

    override fun onDraw(c: Canvas) {
        val t = SystemClock.uptimeMillis() / 1000f
        // Closes a quarter of the gap each frame: with level 1 and smooth 0, smooth goes to 0.25,
        // then 0.4375, then 0.578.
        smooth += (level - smooth) * 0.25f
        // Outside LISTEN the target loses 10% per frame, so an old level fades out.
        if (mode != LISTEN) level *= 0.9f
        val cx = width / 2f
        val cy = height / 2f
        val base = 64f * unit
        // amp drives how far the rings reach, the halo alpha and the orb pulse.
        val amp = if (mode == LISTEN) (0.25f + smooth) else 0.1f

        val r = Color.red(accent); val g = Color.green(accent); val b = Color.blue(accent)

        // Anéis de pulso: no ocioso, um; nos demais modos, três em onda.
        val rings = if (mode == IDLE) 1 else 3
        for (i in 0 until rings) {
            val alpha = if (mode == IDLE) 70 else 120
            val speed = if (mode == THINK) 0.35f else 0.7f
            // Phase in [0, 1); the i/3 offset keeps the three rings a third of a cycle apart, and
            // alpha reaches zero as p nears 1.
            val p = ((t * speed + i / 3f) % 1f)
            // With amp 0.1 a ring grows from base to base + 74.6 unit.
            val rr = base + (70f * unit + 46f * amp * unit) * p
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f * unit
            paint.color = Color.argb(((alpha.toFloat()) * (1f - p)).toInt(), r, g, b)
            c.drawCircle(cx, cy, rr, paint)
        }

        // Halo da cor de acento atrás.
        paint.style = Paint.Style.FILL
        // Halo alpha is 40 + 70*amp, capped at 130 once amp reaches about 1.29; the color holds to
        // 35% of the radius, then fades to transparent.
        paint.shader = RadialGradient(cx, cy, base * 1.9f,
            intArrayOf(Color.argb((40 + 70 * amp).toInt().coerceAtMost(130), r, g, b), Color.TRANSPARENT),
            floatArrayOf(0.35f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, base * 1.9f, paint)
        // The shader is cleared after each gradient so that later draws use paint.color.
        paint.shader = null

        // Orbe: gradiente escuro discreto + aro sutil.
        val pulse = 1f + amp * 0.06f
        paint.shader = RadialGradient(cx, cy - base * 0.3f, base * 1.3f,
            Color.parseColor("#4A5373"), Color.parseColor("#1D2336"), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, base * pulse, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * unit
        paint.color = Color.argb(110, 255, 255, 255)
        c.drawCircle(cx, cy, base * pulse, paint)

        // Arco orbitando (pensando).
        if (mode == THINK) {
            paint.strokeWidth = 5f * unit
            paint.strokeCap = Paint.Cap.ROUND
            paint.color = Color.WHITE
            rect.set(cx - base * pulse - 10f * unit, cy - base * pulse - 10f * unit,
                cx + base * pulse + 10f * unit, cy + base * pulse + 10f * unit)
            // The start angle turns 300° per second; the 80° arc runs 10 unit outside the orb rim.
            c.drawArc(rect, (t * 300f) % 360f, 80f, false, paint)
            // The same paint is reused, so the round cap is reset before the bars are drawn.
            paint.strokeCap = Paint.Cap.BUTT
        }

        // Mic branco no centro.
        val iconSize = (30f * unit * pulse).toInt()
        icon.setBounds((cx - iconSize).toInt(), (cy - iconSize).toInt(),
            (cx + iconSize).toInt(), (cy + iconSize).toInt())
        icon.draw(c)

        // Barras de captação dos dois lados — respondem ao nível enquanto ouve.
        paint.style = Paint.Style.FILL
        for (side in intArrayOf(-1, 1)) {
            for (i in 0 until 5) {
                // Wave in [0, 1]; each bar has its own phase, and the 1.7 rad offset keeps the two
                // sides out of step.
                val wave = 0.5f + 0.5f * sin(t * 5.0 + i * 0.9 + (if (side > 0) 1.7 else 0.0)).toFloat()
                val h = 10f * unit + (if (mode == LISTEN) (60f * smooth * (0.4f + wave) + 14f) * unit
                else 4f * unit * wave)
                val x = cx + side * (base + 70f * unit + i * 30f * unit)
                rect.set(x - 6f * unit, cy - h / 2f, x + 6f * unit, cy + h / 2f)
                // Alpha falls 38 per bar going outward: 235, 197, 159, 121, 83.
                paint.color = Color.argb((235 - i * 38).coerceAtLeast(40), 255, 255, 255)
                c.drawRoundRect(rect, 6f * unit, 6f * unit, paint)
            }
        }
        // Schedules the next frame, so the animation keeps running.
        postInvalidateOnAnimation()
    }

    companion object { const val IDLE = 0; const val LISTEN = 1; const val THINK = 2 }
}
