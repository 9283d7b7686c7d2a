package br.com.elbefen.aurora

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Splash de boot nativo: logo da marca, título, barra de progresso e uma
 * linha de detalhe. `update` avança a barra; `show`/`hide` controlam a
 * visibilidade, com fade ao esconder.
 */
class BootSplash(activity: Activity, private val tv: NativeTv) {
    private val lilac = tv.lilac
    private val cyan  = tv.accent

    val view: FrameLayout = FrameLayout(activity).apply {
        setBackgroundColor(Color.parseColor("#0A0F24"))
        // Clickable so touches stop here instead of reaching views underneath.
        isClickable = true; isFocusable = false
    }
    private val title = tv.text("Iniciando", 34, Color.parseColor("#E6EBF5"), true)
        .apply { gravity = Gravity.CENTER; isSingleLine = true }
    private val detail = tv.text("", 24, Color.parseColor("#8E98B3")).apply {
        gravity = Gravity.CENTER; isSingleLine = true
    }
    private val fill = View(activity).apply {
        // Pivot at the left edge so scaleX grows the bar rightward.
        pivotX = 0f; scaleX = 0.02f           // parte de 2%
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(lilac, cyan)).apply { cornerRadius = tv.px(4).toFloat() }
    }

    init {
        // coluna centrada: logo, título, trilho da barra e detalhe
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.ic_brand_logo)
                adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(tv.px(560), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(title, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = tv.px(56) })
            addView(FrameLayout(activity).apply {    // trilho (branco 15%) + fill
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#26FFFFFF")); cornerRadius = tv.px(4).toFloat()
                }
                addView(fill, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }, LinearLayout.LayoutParams(tv.px(520), tv.px(8)).apply { topMargin = tv.px(22) })
            addView(detail, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = tv.px(18) })
        }
        view.addView(col, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** a barra nunca volta atrás */
    fun update(titleText: String, hintText: String, progress: Float) {
        if (titleText.isNotBlank()) title.text = titleText
        detail.text = hintText
        // The 0.02 floor matches the starting width, so the bar never drops below it.
        val target = progress.coerceIn(0.02f, 1f)
        // só anima quando avança, mas a conclusão (>= 0.99) sempre anima
        if (target > fill.scaleX || target >= 0.99f)
            fill.animate().scaleX(target).setDuration(260L).start()
    }

    /**
     * Still true during the fade, until the end action sets GONE.
     */
    fun isShowing(): Boolean = view.visibility == View.VISIBLE && view.alpha > 0f

    // idempotente: cancela um fade em curso e traz o splash para a frente
    fun show() {
        // Cancelling also drops a pending fade's end action, so it cannot hide the view
        // afterwards.
        view.animate().cancel(); view.alpha = 1f
        // só reseta fill/visibilidade na transição oculto→visível
        if (view.visibility != View.VISIBLE) { fill.scaleX = 0.02f; view.visibility = View.VISIBLE }
        // Keeps the splash above views added later.
        view.bringToFront()
    }

    // dissolve; não faz nada se já estiver oculto
    fun hide() {
        // A repeat hide() during the fade restarts it from the current alpha.
        if (view.visibility != View.VISIBLE) return
        view.animate().alpha(0f).setDuration(220L)
            .withEndAction { view.visibility = View.GONE }.start()
    }
}
