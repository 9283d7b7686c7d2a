/*
 * Shows a "next episode" card in the bottom-right of the TV overlay, with a hero image, title
 * labels and two actions, and can count down to playing the next episode on its own. show builds
 * the view tree, loads the image through a fallback chain, fades the card in and, when auto start
 * is on, runs a per-frame callback that advances the countdown, redraws the fill button and status
 * chip, and calls onWatch when time runs out. All mutable data lives in one State object. Frames,
 * delayed actions and key handling check that this object is still the current one, so hide or a
 * new show stops them. onKey moves the selection with the D-pad and fires the chosen callback;
 * hide and cancel dismiss the card with a fade-out.
 */
package br.com.elbefen.aurora

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import kotlin.math.max

/**
 * Card "Próximo episódio" da TV nativa: escala 1.31×, gradiente de fundo
 * (funciona com/sem imagem), texto que não corta (ellipsize), botão "Assistir agora"
 * que vai preenchendo da esquerda pra direita (timer) e "Continuar assistindo" (cancela).
 */
class NextEpisodeCard(private val tv: NativeTv, private val parent: FrameLayout) {

  private val a: Activity = tv.activity
  /**
   * Every size passed through px and label is multiplied by this factor first, e.g. px(12) asks
   * tv.px for 15.72.
   */
  private val escala = 1.31   // aumenta 1.31x

  /**
   * RGB start of the fill bar; setBarProgress moves each channel linearly toward 255.
   */
  private val corInicio = intArrayOf(128, 128, 136)   // cor inicial da barra (cinza)

  /**
   * total and left are milliseconds, last is the uptime of the previous frame, sel is the focused
   * action, done is set once the timer runs out and lastShownSeconds avoids rewriting an unchanged
   * status text.
   */
  private class State(
    val total: Long, var left: Long, var last: Long,
    val onWatch: () -> Unit, val onCancel: () -> Unit, val auto: Boolean,
    val root: LinearLayout,
    val button: FillButton, val cont: TextView, val status: TextView,
  ) { var done = false; var sel = 0; var lastShownSeconds = -1 }

  private var state: State? = null
  /**
   * Becomes false as soon as clear runs, even while the fade-out is still playing.
   */
  fun isShowing(): Boolean = state != null

  private fun px(v: Number): Int = tv.px(v.toDouble() * escala)

  /**
   * Matches whole titles such as "Episódio 3", "ep. 12" or "EP 5", in any case; such titles are
   * treated as having no real title.
   */
  private val genericTitle = Regex("""^(epis[oó]dio|ep\.?)\s*\d+$""", RegexOption.IGNORE_CASE)

  /**
   * The outline is computed from the view's current size on each request, so the clip follows
   * layout changes.
   */
  private fun roundClip(view: android.view.View, radius: Int) {
    view.clipToOutline = true
    view.outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(v: android.view.View, o: Outline) {
        o.setRoundRect(0, 0, v.width, v.height, radius.toFloat())
      }
    }
  }

  /**
   * Text size is scaled by escala; the label is single line and without extra font padding.
   */
  private fun label(content: String, size: Double, color: Int, bold: Boolean) =
    tv.text(content, size * escala, color, bold).apply { includeFontPadding = false; isSingleLine = true }

  /** Botão de preenchimento. Barra clara da esquerda + timer sobreposto a escuro (mesclado). */
  private inner class FillButton : View(a) {
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1FFFFFFF") }  // idle transparente
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = px(2).toFloat(); color = Color.WHITE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textSize = px(14).toFloat() }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textSize = px(12).toFloat(); textAlign = Paint.Align.CENTER }
    private val icon = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = Paint(Paint.ANTI_ALIAS_FLAG)
    var chosen = false       // quando escolhido desenha o anel branco
    /**
     * progress is the fill fraction from 0 to 1; when auto is false, neither the fill nor the
     * seconds box is drawn.
     */
    var progress = 0f; var seconds = 0; var auto = true
    private var barColor = Color.rgb(corInicio[0], corInicio[1], corInicio[2])

    /**
     * p = 0 gives (128,128,136), p = 0.5 gives (191,191,195) and p = 1 gives white.
     */
    fun setBarProgress(p: Float) {
      progress = p
      barColor = Color.rgb(
        (corInicio[0] + (255 - corInicio[0]) * p).toInt(),
        (corInicio[1] + (255 - corInicio[1]) * p).toInt(),
        (corInicio[2] + (255 - corInicio[2]) * p).toInt(),
      )
    }

    /**
     * Draws icon, label and seconds box in one ink; onDraw calls it twice so the part under the
     * fill is redrawn dark and the text seems to change color exactly at the fill edge.
     */
    private fun drawContent(c: Canvas, ink: Int, boxColor: Int) {
      val ch = height.toFloat(); val cw = width.toFloat()
      // Triângulo play à esquerda
      icon.color = ink
      val tw = px(12).toFloat(); val th = px(16).toFloat(); val leftPad = px(16).toFloat()
      val p = Path().apply { moveTo(leftPad, (ch - th) / 2f); lineTo(leftPad + tw, ch / 2f); lineTo(leftPad, (ch + th) / 2f); close() }
      c.drawPath(p, icon)
      // "Assistir agora" centralizado
      text.color = ink
      // Baseline that centers the text vertically: ascent is negative, so subtracting half of
      // descent plus ascent lowers the baseline from the midline.
      val ly = ch / 2f - (text.descent() + text.ascent()) / 2f
      c.drawText("Assistir agora", (cw - text.measureText("Assistir agora")) / 2f, ly, text)
      // caixinha com os segundos à direita (só em modo auto)
      if (auto) {
        val bw = px(32).toFloat(); val bh = px(28).toFloat(); val br = px(8).toFloat()
        // The box is right aligned 7 scaled px from the right edge and centered vertically.
        val bx = cw - px(7).toFloat() - bw; val by = (ch - bh) / 2f
        box.color = boxColor
        c.drawRoundRect(RectF(bx, by, bx + bw, by + bh), br, br, box)
        small.color = ink
        c.drawText(seconds.toString(), bx + bw / 2f, ch / 2f - (small.descent() + small.ascent()) / 2f, small)
      }
    }

    override fun onDraw(c: Canvas) {
      val cw = width.toFloat(); val ch = height.toFloat(); val r = px(12).toFloat()
      val bounds = RectF(0f, 0f, cw, ch)
      c.drawRoundRect(bounds, r, r, bg)
      drawContent(c, Color.WHITE, Color.parseColor("#47000000"))     // base clara
      if (auto && progress > 0f) {                                   // preenchimento claro
        c.save()
        // The rounded path and the rect are intersected, so the fill keeps rounded corners even at
        // progress 1.
        c.clipPath(Path().apply { addRoundRect(bounds, r, r, Path.Direction.CW) })   // cantos arredondados mesmo no fim
        c.clipRect(0f, 0f, cw * progress, ch)
        c.drawColor(barColor)
        drawContent(c, Color.parseColor("#111118"), Color.parseColor("#1A000000"))
        c.restore()
      }
      // The ring is inset by half its stroke width so the whole stroke stays inside the view.
      if (chosen) c.drawRoundRect(RectF(ring.strokeWidth / 2, ring.strokeWidth / 2, cw - ring.strokeWidth / 2, ch - ring.strokeWidth / 2), r, r, ring)
    }
  }

  fun show(
    season: Int, episode: Int, title: String, imageUrl: String, backdropUrl: String, defaultImageUrl: String,
    duration: String, seconds: Int, onWatch: () -> Unit, onCancel: () -> Unit, autoStart: Boolean = true,
  ) {
    // Only one card exists at a time; the previous one fades out without any callback.
    hide()
    // Values below 1 are raised to 1, so 0 seconds gives 1000 ms and 10 gives 10000 ms.
    val total = (max(1, seconds) * 1000L)
    val cleanTitle = title.trim()
    // For the title "Episódio 4" the season label becomes "Temporada <season>" and the big title
    // is built from the episode parameter instead.
    val hasTitle = cleanTitle.isNotEmpty() && !genericTitle.matches(cleanTitle)
    val seasonLabel = if (hasTitle) "Temporada $season, episódio $episode" else "Temporada $season"
    val displayTitle = if (hasTitle) cleanTitle else "Episódio $episode"

    // ===== root (~360px lógicos + 1.31×), fundo escuro suave =====
    val root = LinearLayout(a).apply {
      orientation = LinearLayout.VERTICAL
      background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(Color.parseColor("#F52A2836"), Color.parseColor("#F50E0D16"))).apply { cornerRadius = px(18).toFloat() }
      // Drawn as a foreground so the thin border lies over the hero image.
      foreground = GradientDrawable().apply { setColor(Color.TRANSPARENT); cornerRadius = px(18).toFloat(); setStroke(max(1, px(1)), Color.parseColor("#29FFFFFF")) }
      // Starts invisible; the entry animation below fades it to 1.
      alpha = 0f
    }
    roundClip(root, px(18))

    // hero 16:9: gradiente como fundo + imagem por cima.
    val mediaH = px(202)
    val hero = FrameLayout(a)
    // gradiente vibrante (fundo do "próximo episódio" — funciona com/sem imagem)
    val grad = View(a).apply { background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
      intArrayOf(Color.parseColor("#8C7C5CFF"), Color.parseColor("#1B1832"), Color.parseColor("#731E96AF"))) }
    hero.addView(grad, FrameLayout.LayoutParams(-1, -1))
    // fundo ampliado e translúcido atrás (usado quando a imagem é em retrato)
    val bg = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0.35f; scaleX = 1.25f; scaleY = 1.25f; visibility = View.GONE }
    hero.addView(bg, FrameLayout.LayoutParams(-1, -1))
    // imagem principal (CENTER_CROP; FIT_CENTER quando em retrato)
    val poster = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE }
    hero.addView(poster, FrameLayout.LayoutParams(-1, -1))
    // imagem em retrato guardada como reserva caso nenhuma outra fonte sirva.
    var portraitFallback: String? = null
    var usedPortraitFallback = false

    // Takes the next candidate URL and removes it, so each URL is tried once. A portrait image
    // (height above 1.05 × width) is skipped while other candidates remain, and the first such URL
    // is kept. When the list is empty, that URL is used once. An error hides the view and moves
    // on. A shown portrait gets FIT_CENTER plus the same picture, enlarged and translucent, behind
    // it.
    fun tryLoad(candidates: ArrayList<String>, image: ImageView, backdrop: ImageView) {
      var url = if (candidates.isEmpty()) null else candidates.removeAt(0)
      if (url == null && portraitFallback != null) {
        url = portraitFallback
        portraitFallback = null
        usedPortraitFallback = true
      }
      // With no URL left the hero shows only the gradient.
      if (url == null) { image.visibility = View.GONE; return }
      Coil.imageLoader(image.context).enqueue(ImageRequest.Builder(image.context).data(url).target(image)
        .listener(onError = { _, _ -> image.visibility = View.GONE; tryLoad(candidates, image, backdrop) },
          onSuccess = { _, result ->
            val w = result.drawable.intrinsicWidth
            val h = result.drawable.intrinsicHeight
            val portrait = h > w * 1.05
            if (portrait && !usedPortraitFallback && candidates.isNotEmpty()) {
              // Only the first portrait URL is kept as the fallback.
              if (portraitFallback == null) portraitFallback = url
              tryLoad(candidates, image, backdrop)
            } else {
              image.visibility = View.VISIBLE
              // E.g. 600×900: 900 > 630, so it counts as portrait.
              if (portrait) {
                image.scaleType = ImageView.ScaleType.FIT_CENTER
                Coil.imageLoader(backdrop.context).enqueue(
                  ImageRequest.Builder(backdrop.context).data(url).target(backdrop).build(),
                )
                backdrop.visibility = View.VISIBLE
              } else {
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                backdrop.visibility = View.GONE
              }
            }
          }).build())
    }
    val candidates = ArrayList<String>()
    // Empty strings and duplicates are dropped; the order sets the priority.
    listOf(imageUrl, backdropUrl, defaultImageUrl).forEach { if (it.isNotEmpty() && !candidates.contains(it)) candidates.add(it) }
    tryLoad(candidates, poster, bg)

    // vinheta superior + faixa inferior escura para o texto.
    val shade = View(a).apply {
      background = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(
          Color.parseColor("#66000000"),
          Color.TRANSPARENT,
          Color.TRANSPARENT,
          Color.parseColor("#C7100F18"),
        ),
      )
    }; hero.addView(shade, FrameLayout.LayoutParams(-1, -1))

    val statusDot = View(a).apply {
      background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
    }
    // Empty here; updateStatus fills it.
    val status = label("", 11.5, Color.WHITE, true)
    val statusRow = LinearLayout(a).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      addView(statusDot, LinearLayout.LayoutParams(px(6), px(6)).apply { rightMargin = px(6) })
      addView(status)
    }
    hero.addView(chip(statusRow), FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, px(25), Gravity.TOP or Gravity.START).apply {
      leftMargin = px(12); topMargin = px(12)
    })
    // The duration chip is added only when a duration text is given.
    if (duration.isNotEmpty()) hero.addView(
      chip(label(duration, 11.5, Color.parseColor("#E0FFFFFF"), true).apply { gravity = Gravity.CENTER_VERTICAL }),
      FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, px(25), Gravity.TOP or Gravity.END).apply { rightMargin = px(12); topMargin = px(12) },
    )
    // texto sobre o hero (não corta — ellipsize), com respiro a partir da borda
    val textStack = LinearLayout(a).apply {
      orientation = LinearLayout.VERTICAL
      addView(label(seasonLabel, 12.0, Color.parseColor("#BFFFFFFF"), false))
      // With full width and ellipsis at the end, long titles end in "…" instead of being cut.
      addView(label(displayTitle, 20.0, Color.WHITE, true).apply { ellipsize = TextUtils.TruncateAt.END },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(2) })
    }
    hero.addView(textStack, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { leftMargin = px(18); rightMargin = px(18); bottomMargin = px(12) })
    root.addView(hero, LinearLayout.LayoutParams(-1, mediaH))

    // ===== corpo: botão "Assistir agora" (preenche) + "Continuar assistindo" =====
    val button = FillButton().apply {
      // The initial seconds is the rounded-up total, e.g. 10000 ms gives 10; the button starts
      // focused.
      chosen = true; auto = autoStart; this.seconds = Math.ceil(total / 1000.0).toInt()   // branco já focado ao abrir
    }
    val cont = label("Continuar assistindo", 13.5, Color.parseColor("#D1FFFFFF"), true)
      .apply { gravity = Gravity.CENTER }
    root.addView(LinearLayout(a).apply {
      orientation = LinearLayout.VERTICAL; setPadding(px(18), px(12), px(18), px(18))
      addView(button, LinearLayout.LayoutParams(-1, px(44)))
      addView(cont, LinearLayout.LayoutParams(-1, px(44)).apply { topMargin = px(9) })
    }, LinearLayout.LayoutParams(-1, -2))

    // ===== entra pelo canto inferior-direito =====
    val cardParams = FrameLayout.LayoutParams(px(360), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
      .apply { bottomMargin = tv.px(110); rightMargin = tv.px(48) }
    // bringToFront makes the card draw above its siblings; the margins use tv.px without the 1.31
    // factor.
    parent.addView(root, cardParams)
    root.bringToFront()
    root.translationY = px(18).toFloat()
    root.animate().alpha(1f).translationY(0f).setDuration(450).setInterpolator(DecelerateInterpolator()).start()

    // left starts at total, and last starts now, so the first frame subtracts only the time since
    // show.
    val st = State(total, total, SystemClock.uptimeMillis(), onWatch, onCancel, autoStart, root, button, cont, status)
    state = st; paintSelection(st)
    updateStatus(st)
    if (!autoStart) return
    // The loop reschedules itself only while st is still the current state and not done; hide,
    // cancel or a new show ends it.
    root.postOnAnimation(object : Runnable {
      override fun run() { if (state !== st || st.done) return; frame(st); if (state === st && !st.done) root.postOnAnimation(this) }
    })
  }

  // sel 0 = botão principal (anel branco); sel 1 = "Continuar assistindo" (borda branca).
  private fun paintSelection(st: State) {
    // The button ring and the border of "Continuar assistindo" always show the same single
    // selection.
    st.button.chosen = st.sel == 0; st.button.invalidate()
    st.cont.background = GradientDrawable().apply {
      setColor(Color.parseColor("#0AFFFFFF")); cornerRadius = px(12).toFloat()
      setStroke(if (st.sel == 1) px(2) else max(1, px(1)),
        if (st.sel == 1) Color.WHITE else Color.parseColor("#29FFFFFF"))
    }
  }

  /**
   * state is nulled before the animation starts and the view is removed only when it ends; the
   * cancel stops a running entry animation first.
   */
  private fun clear() {
    val st = state ?: return
    state = null
    st.root.animate().cancel()
    st.root.animate().alpha(0f).translationY(px(14).toFloat()).setDuration(220)
      .withEndAction { parent.removeView(st.root) }.start()
  }

  /**
   * done stops frames and keys; after 300 ms the card is cleared and onWatch runs only if this
   * card is still the current one.
   */
  private fun finish(st: State) {
    st.done = true; st.button.setBarProgress(1f); st.button.seconds = 0; st.button.invalidate()
    st.root.postDelayed({ if (state === st) { clear(); st.onWatch() } }, 300)
  }

  private fun frame(st: State) {
    val now = SystemClock.uptimeMillis()
    // Real elapsed time between frames is subtracted, so the countdown follows the clock whatever
    // the frame rate.
    st.left -= now - st.last; st.last = now
    st.button.setBarProgress((1f - st.left.toFloat() / st.total).coerceIn(0f, 1f))
    // Rounded up: 9001 ms left shows 10, 9000 shows 9, and 0 or less shows 0.
    st.button.seconds = max(0L, (st.left + 999) / 1000).toInt(); st.button.invalidate()
    updateStatus(st)
    if (st.left <= 0) finish(st)
  }

  /**
   * Text is rewritten only when the shown second changes; 1 uses the singular "segundo".
   */
  private fun updateStatus(st: State) {
    if (st.done) return
    // Without auto start the status stays a static label.
    if (!st.auto) { st.status.text = "A seguir"; return }
    val seconds = max(0L, (st.left + 999) / 1000).toInt()
    if (seconds == st.lastShownSeconds) return
    st.lastShownSeconds = seconds
    st.status.text = "Começa em $seconds ${if (seconds == 1) "segundo" else "segundos"}"
  }

  /** Estilo de chip pequeno sobre o hero (badge de status / duração). */
  private fun chip(child: View): View {
    // Styles the given view in place and returns the same view.
    child.setPadding(px(10), 0, px(10), 0)
    child.background = GradientDrawable().apply { setColor(Color.parseColor("#9E0A0912")); cornerRadius = px(20).toFloat(); setStroke(max(1, px(1)), Color.parseColor("#24FFFFFF")) }
    return child
  }

  /**
   * Dismisses without calling onWatch or onCancel.
   */
  fun hide() { clear() }

  /** Dispensa o cartão como "Continuar assistindo". */
  fun cancel() { val st = state ?: return; clear(); st.onCancel() }

  /** ↑/↓ mover a seleção, ENTER/centro acionar. Consome CIMA/BAIXO. */
  fun onKey(keyCode: Int): Boolean {
    // With no card, or during the 300 ms after the timer ends, keys pass through unhandled.
    val st = state ?: return false
    if (st.done) return false
    return when (keyCode) {
      // UP and DOWN are consumed even when the selection is already at that end.
      KeyEvent.KEYCODE_DPAD_UP -> { if (st.sel == 1) { st.sel = 0; paintSelection(st) }; true }      // Continuar → Assistir agora
      KeyEvent.KEYCODE_DPAD_DOWN -> { if (st.sel == 0) { st.sel = 1; paintSelection(st) }; true }    // Assistir agora → Continuar
      KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
        // The card is cleared before the callback runs, so the callback already sees isShowing
        // false.
        clear()
        if (st.sel == 0) st.onWatch() else st.onCancel()
        true
      }
      else -> false
    }
  }
}
