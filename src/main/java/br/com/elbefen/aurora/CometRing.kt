/*
 * Draws a looping loading ring: a faint full circle as the track, plus a white comet whose
 * sweep-gradient tail trails a round head. Each frame takes its angle from uptime, eased within a
 * 1.1 s cycle. Each draw asks for the next frame while the view stays attached.
 */
package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.os.SystemClock
import android.view.View
import android.view.animation.PathInterpolator

class CometRing(context: Context, private val stroke: Int) : View(context) {

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke.toFloat()
        color = Color.parseColor("#1AFFFFFF")
    }

    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke.toFloat()
    }

    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    private val easing = PathInterpolator(0.55f, 0.15f, 0.45f, 0.85f)
    private val oval = RectF()

    private var running = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        running = true
        postInvalidateOnAnimation()
    }

    override fun onDetachedFromWindow() {
        running = false
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Half the stroke plus 2 px keeps the whole stroke inside the view, so a stroke of 8 gives
        // an inset of 6.
        val inset = stroke / 2f + 2f
        oval.set(inset, inset, w - inset, h - inset)
        // Tail fades from transparent white to opaque white around the ring.
        arc.shader = SweepGradient(w / 2f, h / 2f,
            intArrayOf(0x00FFFFFF, 0x00FFFFFF, Color.WHITE),
            floatArrayOf(0f, 0.16666667f, 1f))
    }

    override fun onDraw(canvas: Canvas) {
        // The angle comes from the clock, not a frame counter, so dropped frames skip ahead rather
        // than slowing the spin.
        val now = SystemClock.uptimeMillis()
        val cyclePos = (now % 1100L) / 1100f
        // The easing curve is symmetric, so halfway through a cycle (550 ms) the ring has turned
        // exactly 180°.
        val rot = easing.getInterpolation(cyclePos) * 360f

        canvas.drawOval(oval, track)

        canvas.save()
        // The gradient's opaque end and the dot sit at 3 o'clock, so the −90° offset starts the
        // head at 12 o'clock when the angle is 0.
        canvas.rotate(rot - 90f, width / 2f, height / 2f)
        canvas.drawOval(oval, arc)
        canvas.drawCircle(oval.right, height / 2f, stroke / 2f, dot)
        canvas.restore()

        // Clearing the flag on detach ends this self-scheduling loop.
        if (running) postInvalidateOnAnimation()
    }
}
