package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat

/** Vector icons for match events, drawn by kind. */
class EventIcon(context: Context, private val kind: String, private val size: Int) :
    View(context) {

    override fun onMeasure(w: Int, h: Int) = setMeasuredDimension(size, size)

    override fun onDraw(c: Canvas) {
        // Goals and own goals use the ball drawable, tinted red for own goals
        // and white otherwise.
        if (kind == "goal" || kind == "own") {
            // mutate() keeps the tint from reaching other users of this drawable.
            val ball = ContextCompat.getDrawable(context, R.drawable.ic_nav_games)?.mutate()
            if (ball != null) {
                ball.setTint(if (kind == "own") Color.parseColor("#EF4444") else Color.WHITE)
                // A 4% inset on each side, so a 50 px icon draws the ball from 2 to 48 px.
                val pad = (width * 0.04f).toInt()
                ball.setBounds(pad, pad, width - pad, height - pad)
                ball.draw(c)
            }
            return
        }
        Glyphs.draw(c, kind, width / 2f, height / 2f, width * 0.36f)
    }
}
