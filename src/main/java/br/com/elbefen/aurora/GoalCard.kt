/*
 * Builds a card announcing a goal, or a goal annulled by VAR, with a title row, a score row
 * flanked by both teams' logos and names, an optional footer and a thin bar along the bottom. The
 * constructor assembles the whole view tree once. onDraw paints a gradient stripe down the left
 * edge. runLife animates the card in, shrinks the bottom bar over the given duration, then
 * animates it out and calls onGone. The annulled flag switches the accent colour, the stripe
 * gradient and the title icon.
 */
package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import coil.load

/** Cartão de gol (ou de gol anulado pelo VAR) com placar, escudos dos times e barra de tempo. */
internal class GoalCard(
    context: Context,
    private val tv: NativeTv,
    game: Match,
    team: Team,
    home: Boolean,
    score: Pair<Int, Int>,
    minute: String,
    footer: String,
    private val annulled: Boolean,
) : FrameLayout(context) {
    private val green = 0xFF3EF0A3.toInt()
    private val amber = 0xFFFFB23F.toInt()
    private val coral = 0xFFFF6B5C.toInt()
    /**
     * The accent colours the title, the scoring side's number, that side's logo ring and the
     * bottom bar.
     */
    private val accent = if (annulled) amber else green
    private val muted = 0xFF9AA0BC.toInt()
    private val ink = 0xFFF3F5FF.toInt()

    private val timer = View(context)
    private val fillBar = View(context)
    private val stripe = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Holds two colours when annulled and three otherwise. The stop arrays in onDraw must match
     * these lengths, or LinearGradient rejects them.
     */
    private val stripeColors = if (annulled) intArrayOf(amber, coral) else intArrayOf(green, tv.accent, tv.lilac)

    /**
     * Every size on the card goes through tv.px, so all dimensions follow that one conversion.
     */
    private fun px(v: Number) = tv.px(v)

    init {
        background = GradientDrawable().apply {
            setColor(0xFF121936.toInt()); cornerRadius = px(16).toFloat()
            setStroke(px(1), Color.argb(26, 243, 245, 255))
        }
        // clipToOutline with the rounded background clips the stripe and the bottom bars to the
        // rounded corners.
        clipToOutline = true; elevation = px(14).toFloat()
        // FrameLayout skips onDraw by default, so without this call the left stripe would never be
        // painted.
        setWillNotDraw(false)

        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(px(20), px(13), px(16), px(14)) }
        val top = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val titleIcon = if (annulled) VarIconView(context, amber) else BallView(context)
        top.addView(titleIcon, LinearLayout.LayoutParams(px(24), px(24)).apply { rightMargin = px(9) })
        top.addView(tv.text(if (annulled) "Gol ${team.name} anulado" else "Gol ${team.name}", 21, accent, true).apply {
            isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, -2, 1f))
        if (minute.isNotEmpty()) top.addView(tv.text(minute, 18, muted), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(10) })
        root.addView(top)

        val scoreRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // Both sides take weight 1, so the score stays centred. The home side is highlighted only
        // when the home team scored.
        scoreRow.addView(side(context, this@GoalCard, game.home, home, false), LinearLayout.LayoutParams(0, -2, 1f))
        val center = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        // Only the scoring team's number takes the accent. For example, with home false and score
        // (1, 2), "2" is accent-coloured and "1" uses ink.
        center.addView(tv.text(score.first.toString(), 29, if (home) accent else ink, true))
        center.addView(tv.text("×", 21, muted).apply { setPadding(px(8), 0, px(8), 0) })
        center.addView(tv.text(score.second.toString(), 29, if (!home) accent else ink, true))
        scoreRow.addView(center, LinearLayout.LayoutParams(-2, -2).apply { setMargins(px(8), 0, px(8), 0) })
        scoreRow.addView(side(context, this@GoalCard, game.away, !home, true), LinearLayout.LayoutParams(0, -2, 1f))
        root.addView(scoreRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8) })

        // With an empty footer, a 6-pixel spacer replaces the divider and footer line.
        if (footer.isEmpty()) root.addView(View(context), LinearLayout.LayoutParams(1, px(6)))
        else {
            root.addView(View(context).apply { setBackgroundColor(Color.argb(26, 243, 245, 255)) }, LinearLayout.LayoutParams(-1, px(1)).apply { topMargin = px(9) })
            root.addView(tv.text(footer, 18, muted).apply { isSingleLine = true; ellipsize = TextUtils.TruncateAt.END; setPadding(0, px(7), 0, 0) })
        }
        // The 4-pixel left margin leaves room for the 4-pixel stripe drawn in onDraw.
        addView(root, LayoutParams(-1, -2).apply { leftMargin = px(4) })
        timer.setBackgroundColor(Color.argb(15, 243, 245, 255))
        addView(timer, LayoutParams(-1, px(3), Gravity.BOTTOM))
        fillBar.setBackgroundColor(Color.argb(150, Color.red(accent), Color.green(accent), Color.blue(accent)))
        // fillBar is added after timer, so it sits on top of that faint track at the same bottom
        // position.
        addView(fillBar, LayoutParams(-1, px(3), Gravity.BOTTOM))
    }

    override fun onDraw(c: Canvas) {
        // The gradient is rebuilt on each draw from the current height, so it always spans the
        // full card.
        stripe.shader = LinearGradient(0f, 0f, 0f, height.toFloat(), stripeColors, if (annulled) floatArrayOf(0f, 1f) else floatArrayOf(0f, .55f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, px(4).toFloat(), height.toFloat(), stripe)
    }

    private fun side(context: Context, card: GoalCard, team: Team, highlighted: Boolean, away: Boolean) =
        LinearLayout(context).apply {
            // The away side is mirrored (name, then logo), so both logos sit next to the score.
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL or if (away) Gravity.END else Gravity.START
            val logoBox = FrameLayout(context).apply {
                // Only the highlighted, scoring side gets the tinted ring.
                if (highlighted) background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.argb(30, Color.red(card.accent), Color.green(card.accent), Color.blue(card.accent))); setStroke(card.px(3), Color.argb(150, Color.red(card.accent), Color.green(card.accent), Color.blue(card.accent))) }
                setPadding(card.px(5), card.px(5), card.px(5), card.px(5))
            }
            // The logo is loaded only when non-null, at a fixed request size of 42 by 42.
            logoBox.addView(ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; team.logo?.let { load(it) { crossfade(false); size(card.px(42), card.px(42)) } } }, LayoutParams(card.px(42), card.px(42)))
            val name = card.tv.text(team.name, 18, if (highlighted) card.ink else card.muted, highlighted).apply { isSingleLine = true; ellipsize = TextUtils.TruncateAt.END; gravity = if (away) Gravity.END else Gravity.START }
            if (away) { addView(name, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = card.px(8) }); addView(logoBox) } else { addView(logoBox); addView(name, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = card.px(8) }) }
        }

    fun runLife(duration: Long, onGone: () -> Unit) {
        val slide = px(50).toFloat()
        // With p = 1 - t, alpha = 1 - p³. At t = 0.5, alpha is 0.875 and translationX is 0.125 of
        // slide. At t = 1, the card rests opaque with no offset.
        tween(0, 380, { t -> val p = 1f - t; alpha = 1f - p * p * p; translationX = slide * (1f - alpha) })
        // A pivot of 0 makes the bar shrink toward its left edge.
        fillBar.pivotX = 0f
        // The bar scales from full width to zero over duration. Its completion starts the exit.
        fillBar.tween(0, duration, { t -> fillBar.scaleX = 1f - t }) {
            // On exit, the card fades to transparent while drifting right by 0.4 of slide, then
            // onGone runs.
            tween(0, 280, { t -> alpha = 1f - t; translationX = slide * .4f * t }, onGone)
        }
    }
}
