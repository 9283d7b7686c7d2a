/*
 * Builds a rounded glass button with a centered, tinted icon and a thin bottom bar, all sized as
 * fractions of size through tv.px. Setting on or lit calls look(), which rebuilds the background
 * and recolors icon and bar; lit drives the glass border, on drives the icon tint and bar color.
 */
package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Módulo tocável da barra: botão de vidro com um ícone de alerta e uma
 * barra inferior; ícone e barra mudam de cor quando ativo.
 */
class AlertButton(
    context: Context,
    private val tv: NativeTv,
    icon: Int,
    private val size: Int,
) : FrameLayout(context) {

    private val iv = ImageView(context).apply {
        setImageResource(icon)
        setColorFilter(SOFT)
    }

    private val bar = View(context).apply { setBackgroundColor(BAR_OFF) }

    /**
     * For example, size 60 passes 10.2 to tv.px.
     */
    private val radius = tv.px(size * 0.17f).toFloat()

    var on: Boolean = false
        set(value) {
            // Equal values skip look(), so no new drawable is built for a no-op assignment.
            if (field != value) { field = value; look() }
        }

    var lit: Boolean = false
        set(value) {
            if (field != value) { field = value; look() }
        }

    init {
        // Clipping makes the icon and bar follow the rounded corners.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }

        addView(iv, LayoutParams(tv.px(size * 0.56f), tv.px(size * 0.56f), Gravity.CENTER).apply {
            bottomMargin = tv.px(2)
        })
        // The bar is 8.5% of size, but never under 3 after conversion.
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT,
            tv.px(size * 0.085f).coerceAtLeast(3), Gravity.BOTTOM).apply {
            bottomMargin = tv.px(1)
        })

        // Both flags start false and the setters fire only on change, so look() must be called
        // once here to paint the initial state.
        look()
    }

    private fun look() {
        // A new drawable is built on every call; lit doubles the border width from 1.5 to 3.
        background = GlassButtonDrawable(
            radius,
            tv.px(if (lit) 3 else 1.5f).toFloat(),
            lit,
            tv.lilac,
            tv.accent,
        )
        iv.setColorFilter(if (on) tv.accent else SOFT)
        bar.setBackgroundColor(if (on) BAR_ON else BAR_OFF)
    }

    companion object {
        private val SOFT = Color.parseColor("#C9D0E2")
        private val BAR_OFF = Color.argb(150, 52, 57, 74)
        private val BAR_ON = Color.parseColor("#3EF0A3")
    }
}
