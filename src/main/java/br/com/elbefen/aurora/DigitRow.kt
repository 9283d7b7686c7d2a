/*
 * Draws the string returned by source on every draw pass, and slides each character that differs
 * from the last drawn one down into place over 160 ms. update compares the new string with value
 * and stamps a time in changedAt for each index. onMeasure sizes the view from the length of
 * value, and onDraw uses changedAt to offset each glyph, then calls nextFrame(33L) so the source
 * is read again.
 */
package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View

/**
 * A row of characters where each changed character plays a short roll-in
 * from above when the value changes.
 */
class DigitRow(
    context: Context,
    private val tv: NativeTv,
    private val size: Int,
    color: Int,
    private val source: () -> String
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
        textSize = tv.sp(size)
        setColor(color)
        textAlign = Paint.Align.CENTER
    }

    private var value = ""
    private var changedAt = LongArray(0)
    private val cell = paint.measureText("0")
    private val ascent get() = -paint.fontMetrics.ascent
    private val glyphHeight get() = paint.fontMetrics.descent - paint.fontMetrics.ascent

    private fun update(next: String) {
        if (next == value) return
        val now = SystemClock.uptimeMillis()
        val lengthChanged = next.length != value.length
        val fresh = value.isEmpty()
        // Zero marks a settled character: going from "12" to "13" stamps only index 1, and any
        // index past the old length is always stamped.
        changedAt = LongArray(next.length) { i ->
            // No animation on first paint — animate only *changes*, and
            // re-layout only when the character count changes.
            if (fresh || (i < value.length && value[i] == next[i])) 0L else now
        }
        value = next
        if (lengthChanged) requestLayout()
        invalidate()
    }

    override fun onMeasure(w: Int, h: Int) {
        setMeasuredDimension((cell * maxOf(value.length, 1)).toInt() + 1,
            glyphHeight.toInt() + 1)
    }

    override fun onDraw(c: Canvas) {
        update(source())
        val now = SystemClock.uptimeMillis()
        val roll = tv.px(size * 0.1f)
        for (i in value.indices) {
            val age = now - changedAt[i]
            val rising = changedAt[i] != 0L && age in 0..159L
            val dy = if (rising) {
                // With t = 1 − age/160 the offset works out to −roll·t³, so at age 0 the glyph
                // sits a full roll above its baseline and at age 80 it sits one eighth of a roll
                // above.
                val t = 1f - age / 160f
                -roll * (1f - (1f - t * t * t))     // easeOutCubic
            } else 0f
            paint.alpha = 255
            c.drawText(value[i].toString(), cell * (i + 0.5f), ascent + dy, paint)
        }
        paint.alpha = 255
        nextFrame(33L)
    }
}
