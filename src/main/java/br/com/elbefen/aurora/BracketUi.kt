/*
 * Turns cup phases into bracket columns and renders them as a D-pad-navigable tree of match boxes
 * joined by connector lines. bracketColumns filters and orders the knockout phases and may append
 * a projected next round whose feeds record which two ties supply each slot. BracketUi.show
 * reorders columns right to left so siblings sit together, centres each box on the mean height of
 * its feeders, and adds lines, headers and boxes to one content frame. Selection (selCol, selIdx)
 * drives paintSelection and ensureVisible, which pans by translation; embed reuses the same tree
 * inside a scale-to-fit wrapper.
 */
package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import coil.load

import kotlin.math.abs

/**
 * Copa em forma de chaveamento: uma coluna por fase eliminatória, na ordem
 * de `order`. Se a última fase tem um número par de jogos (mais de um), é
 * acrescentada uma coluna com os vencedores já conhecidos (ou vagas a
 * definir). Devolve também o jogo de 3º lugar, se houver.
 */
internal fun bracketColumns(phases: List<CupPhaseUi>): Pair<List<BracketCol>, CupTieUi?> {
    // Position in this list is both the filter and the sort key; any phase key not listed,
    // including third-place, never becomes a column.
    val order = listOf("playoffs", "round-of-32", "round-of-16", "quarterfinals", "semifinals", "final")
    // Phases without ties are dropped, so empty input yields no columns and no projected round.
    val knockout = phases.filter { it.key in order && it.ties.isNotEmpty() }
        .sortedBy { order.indexOf(it.key) }
    // o 3º lugar é a fase `third-place`, fora das colunas
    val thirdTie = phases.firstOrNull { it.key == "third-place" }?.ties?.firstOrNull()
    // Real columns carry no feeds, so show links them by matching winner names instead.
    val cols = knockout.map { BracketCol(phaseTitle(it.name), it.ties) }.toMutableList()
    // próxima fase projetada a partir dos vencedores da última coluna
    val lastKO = knockout.lastOrNull()
    // Projection needs pairs: e.g. 4 quarterfinal ties give a "Semifinal" column with 2 slots; a
    // single tie or an odd count adds nothing.
    if (lastKO != null && lastKO.ties.size > 1 && lastKO.ties.size % 2 == 0) {
        // Shared placeholder team used for every slot whose source tie has no winner yet.
        val tbd = CupTeamUi("", "", true)
        // Slot i pairs ties 2i and 2i+1 of the last column; e.g. with 8 ties, slot 2 takes the
        // winners of ties 4 and 5, and feeds keeps those same two tie objects so show can link
        // them.
        cols += BracketCol(when (lastKO.ties.size / 2) {
            8 -> "Oitavas de Final"; 4 -> "Quartas de Final"; 2 -> "Semifinal"; 1 -> "Final"; else -> "Próxima fase"
        }, List(lastKO.ties.size / 2) { i ->
            CupTieUi(winnerOf(lastKO.ties[2 * i]) ?: tbd,
                winnerOf(lastKO.ties[2 * i + 1]) ?: tbd,
                emptyList(), null, null, null, null, null, false)
        }, List(lastKO.ties.size / 2) { i -> listOf(lastKO.ties[2 * i], lastKO.ties[2 * i + 1]) })
    }
    // The third-place tie travels separately; show appends it below the last column.
    return cols to thirdTie
}

/**
 * Only the literal markers "a" and "b" pick a side; any other value, including null, counts as
 * undecided.
 */
private fun winnerOf(t: CupTieUi): CupTeamUi? = when (t.winner) {
    "a" -> t.a
    "b" -> t.b
    else -> null
}

/** Chaveamento do mata-mata: uma coluna por fase, cada confronto na altura média dos
 *  confrontos que o alimentam, com linhas de ligação entre colunas. Navegação por D-pad
 *  com pan lógico (sem zoom). Usado em tela cheia e, via [embed], incorporado e escalado
 *  na largura do card. */
class BracketUi(private val tv: NativeTv,
                private val selectedBg: () -> Drawable,
                private val idleBg: () -> Drawable,
                private val onUpEdge: () -> Unit,
                private val onLeftEdge: () -> Unit) {

    /**
     * Focusable outer frame that clips the content; focus changes and key handling are attached to
     * it.
     */
    val viewport = FrameLayout(tv.activity)
    /**
     * Holds lines, headers and boxes at logical coordinates; panning moves it by translation
     * rather than scrolling.
     */
    private val content = FrameLayout(tv.activity)

    /**
     * Sizes are getters, so every read goes back through tv.px instead of a cached value.
     */
    private fun px(v: Number) = tv.px(v)
    private val boxW get() = px(330)
    /**
     * A box fits exactly two rows of rowH plus its 4 top and 4 bottom padding.
     */
    private val boxH get() = 2 * px(42) + px(8)
    private val slot get() = px(100)
    private val head get() = px(46)
    private val muted get() = tv.muted

    /**
     * One placed tie: cy is the vertical centre of its box in content coordinates, label is set
     * only for the third-place node, and feeders are the previous column's nodes linked to it.
     */
    private class Node(val tie: CupTieUi, val col: Int, val index: Int, var cy: Float = 0f,
                       val label: String? = null, var box: View? = null,
                       var feeders: List<Node> = emptyList())
    /**
     * Indexed by column, then by row; selCol and selIdx index into it.
     */
    private var nodes: List<List<Node>> = emptyList()
    private var selCol = 0; private var selIdx = 0
    /**
     * Current pan; content is translated by the negated values, kept between zero and content size
     * minus viewport size.
     */
    private var offX = 0f; private var offY = 0f
    private var contentW = 0; private var contentH = 0   // tamanho lógico (para o transform)
    /**
     * Set by embed and never cleared; it stops show's posted forced pan.
     */
    private var embedded = false
    /**
     * Created once and added back to content on every show after removeAllViews.
     */
    private val lines = Lines(tv.activity)

    init {
        // Focusable in touch mode too, so requestFocus can take focus even in touch mode.
        viewport.isFocusable = true; viewport.isFocusableInTouchMode = true
        viewport.clipChildren = true   // mantém o conteúdo dentro da viewport
        viewport.addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // Any focus change repaints, since the highlight appears only while the viewport holds
        // focus.
        viewport.setOnFocusChangeListener { _, _ -> paintSelection() }
        // Every key reaches key(), which consumes only the four D-pad directions.
        viewport.setOnKeyListener { _, k, e -> key(k, e) }
    }

    fun hasFocus() = viewport.hasFocus()

    /** Entrega o foco ao bracket; opcionalmente pousa numa coluna. */
    fun focus(preferCol: Int = -1) {
        // Nothing to select until show has placed nodes.
        if (nodes.isEmpty()) return
        // An out-of-range preferCol keeps the previous selection; a valid one lands on that
        // column's top box.
        if (preferCol >= 0 && preferCol < nodes.size) { selCol = preferCol; selIdx = 0 }
        viewport.requestFocus()
        paintSelection()
        ensureVisible()
    }

    /**
     * Rebuilds everything: reorders ties, lays out nodes, sizes content, then adds lines, column
     * headers, optional labels and boxes in that z-order; startCol is clamped to the laid-out
     * columns.
     */
    fun show(cols: List<BracketCol>, third: CupTieUi?, startCol: Int) {
        content.removeAllViews()
        // 1) reordena cada coluna pela seguinte, para que confrontos vizinhos fiquem juntos
        val ordered = cols.mapTo(ArrayList<List<CupTieUi>>()) { it.ties }
        // Runs right to left so each column is sorted against the already reordered column on its
        // right; with 3 columns, column 1 follows column 2, then column 0 follows the new column
        // 1.
        for (col in cols.size - 2 downTo 0) {
            val rest = ordered[col].toMutableList()
            val sorted = ArrayList<CupTieUi>()
            val feeds = cols[col + 1].feeds
            if (feeds != null) {
                // Projected column: children follow the flattened feed pairs; remove returns false
                // for ties absent or already taken, so they are not added twice.
                for (tie in feeds.flatten()) if (rest.remove(tie)) sorted.add(tie)
            } else {
                for (parent in ordered[col + 1]) {
                    for (team in listOf(parent.a, parent.b)) {
                        if (!team.tbd) {
                            // Without feeds, each known team of a parent pulls the first remaining
                            // child whose winner has the same name; matching is by name only.
                            val child = rest.firstOrNull { winnerOf(it)?.name == team.name }
                            if (child != null) { sorted.add(child); rest.remove(child) }
                        }
                    }
                }
            }
            // Unmatched ties keep their original relative order at the bottom.
            sorted.addAll(rest)   // mantém visíveis os confrontos sem ligação conhecida
            ordered[col] = sorted
        }
        // 2) posição vertical: média dos confrontos de origem, senão fatia uniforme
        val laid = mutableListOf<MutableList<Node>>()
        // Height basis is the largest column size, at least 1; e.g. columns of 8, 4 and 2 ties
        // give 8 slots.
        val maxSlots = (ordered.firstOrNull()?.size ?: 1).coerceAtLeast(ordered.maxOfOrNull { it.size } ?: 1)
        // unit is the full height that uniform spreading divides among a column's ties.
        val unit = maxSlots * slot
        ordered.forEachIndexed { colIdx, colTies ->
            val nodesCol = mutableListOf<Node>()
            colTies.forEachIndexed { i, t ->
                val feeders = if (colIdx == 0) emptyList<Node>() else if (cols[colIdx].feeds != null) {
                    laid[colIdx - 1].filter { cols[colIdx].feeds!!.getOrNull(i)?.contains(it.tie) == true }
                } else {
                    laid[colIdx - 1].filter { n ->
                        winnerOf(n.tie)?.let { w -> (w.name == t.a.name || w.name == t.b.name) && !w.tbd } == true
                    }
                }
                // Example with slot 100, head 46 and unit 800: first-column ties of 8 land at
                // 46+0.5·100 = 96 and 196, so their parent sits at 146; ties without feeders take
                // a uniform slice of unit.
                val fy = if (feeders.isNotEmpty()) feeders.map { it.cy }.average().toFloat()
                         else head + (i + 0.5f) * unit / colTies.size
                nodesCol += Node(t, colIdx, i, fy, feeders = feeders)
            }
            laid += nodesCol
        }
        // The third-place node joins the last column so D-pad moves reach it, 1.6 slots below that
        // column's first box, or below head+slot if the column is empty.
        if (third != null) {
            val last = laid.lastOrNull()
            if (last != null) {
                val base = last.firstOrNull()?.cy ?: (head + slot).toFloat()
                last += Node(third, laid.size - 1, last.size, base + slot * 1.6f, "Disputa do 3º Lugar")
            }
        }
        nodes = laid
        // 3) tamanho lógico + caixas
        val totalW = (cols.size * boxW) + ((cols.size - 1).coerceAtLeast(0) * gapX)
        // Measured to cy + boxH, half a box past the lowest box bottom, plus 24; with no nodes it
        // falls back to unit.
        val bottom = laid.flatten().maxOfOrNull { it.cy + boxH } ?: unit.toFloat()
        val totalH = bottom.toInt() + px(24)
        contentW = totalW; contentH = totalH
        // Lines is added first so the boxes added later draw over its strokes.
        lines.set(laid, boxW, gapX, boxH)
        content.addView(lines, FrameLayout.LayoutParams(totalW, totalH))
        cols.forEachIndexed { ci, c ->
            val h = tv.text(c.title, 22, Color.parseColor("#EEF1FA"), true)
            h.isSingleLine = true; h.gravity = Gravity.CENTER
            val lp = FrameLayout.LayoutParams(boxW, px(34))
            lp.leftMargin = ci * (boxW + gapX)
            // The header sits 36 above the top edge of the column's first box, so it follows that
            // box when centring pushes it down.
            lp.topMargin = ((laid.getOrNull(ci)?.firstOrNull()?.cy ?: head.toFloat()) - boxH / 2f).toInt() - px(36)
            content.addView(h, lp)
        }
        laid.flatten().forEach { n ->
            val multi = laid[n.col].any { it.tie.legs.size > 1 || it.tie.legs.any { lg -> lg.leg > 0 } }
            val box = buildBox(n.tie, multi); n.box = box
            // Left edge from the column index; top edge centres the box on cy.
            val lx = n.col * (boxW + gapX); val ty = (n.cy - boxH / 2f).toInt()
            n.label?.let { label ->
                val h = tv.text(label, 20, Color.parseColor("#EEF1FA"), true)
                h.isSingleLine = true; h.gravity = Gravity.CENTER
                val lp = FrameLayout.LayoutParams(boxW, px(30))
                lp.leftMargin = lx; lp.topMargin = ty - px(32)
                content.addView(h, lp)
            }
            val lp = FrameLayout.LayoutParams(boxW, boxH)
            lp.leftMargin = lx; lp.topMargin = ty
            content.addView(box, lp)
        }
        // Each show resets the selection to the top row and the pan to zero.
        selCol = startCol.coerceIn(0, (laid.size - 1).coerceAtLeast(0)); selIdx = 0
        offX = 0f; offY = 0f
        paintSelection()
        // Depois do layout, leva o selecionado à vista sem animação (não na versão incorporada).
        content.post { if (!embedded) ensureVisible(force = true) }
    }

    /** Versão incorporada: MESMA árvore, auto-ajustada na largura do card (scale). */
    fun embed(cols: List<BracketCol>, third: CupTieUi?): View {
        // Must be set before show so its posted ensureVisible skips the forced pan.
        embedded = true
        show(cols, third, 0)
        // tira o conteúdo da viewport e envolve num wrapper auto-scale-to-fit
        viewport.removeView(content)
        // Content moves out of the viewport into this wrapper, inset by pad on every side.
        val pad = px(22)
        val fit = object : FrameLayout(tv.activity) {
            override fun onMeasure(ws: Int, hs: Int) {
                val w = MeasureSpec.getSize(ws)
                // Scale is available width over logical width, floored at 0.10 and not capped at
                // 1; e.g. a 1000 card with pad 22 and contentW 1098 gives 956/1098 ≈ 0.87.
                val s = ((w - pad * 2).toFloat() / contentW.coerceAtLeast(1)).coerceAtLeast(0.10f)   // encolhe até caber
                content.pivotX = 0f; content.pivotY = 0f
                content.scaleX = s; content.scaleY = s
                // ancora no canto superior-esquerdo (não centraliza, não vaza à direita)
                content.translationX = pad.toFloat(); content.translationY = pad.toFloat()
                // Content is measured at its full logical size; scaling applies only when drawn,
                // so its children lay out as in full screen.
                content.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentH, MeasureSpec.EXACTLY))
                // Wrapper height follows the scaled content; e.g. contentH 900 at 0.87 gives 783
                // plus 44 of padding.
                setMeasuredDimension(w, (contentH * s).toInt() + pad * 2)
            }
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
                // Laid out at the origin; the pad offset comes from the translation set in
                // onMeasure.
                content.layout(0, 0, contentW, contentH)   // filho conserva o tamanho lógico
            }
        }
        fit.addView(content, FrameLayout.LayoutParams(contentW, contentH))
        return fit
    }

    /** Caixa de um confronto: escudo, nome e placar(es) de cada time; pênaltis em
     *  sobrescrito na última partida jogada ou em andamento. `twoCells` força duas
     *  colunas de placar (ex.: quando outra chave da mesma coluna tem ida e volta). */
    private fun buildBox(t: CupTieUi, twoCells: Boolean): View {
        val ctx = tv.activity
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(10), px(4), px(8), px(4))
            background = idleBg()
        }
        // Two-leg tie: more than one leg, or any leg numbered above zero.
        val multi = t.legs.size > 1 || t.legs.any { it.leg > 0 }
        // The last finished or live leg is the only cell that may carry penalties.
        val curLeg = t.legs.lastOrNull { it.state == "finished" || it.state == "live" }
        for (idx in 0 until 2) {
            val team = if (idx == 0) t.a else t.b
            // A null winner leaves both rows undimmed and not bold.
            val isWinner = t.winner == if (idx == 0) "a" else "b"
            val dim = t.winner != null && !isWinner
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            }
            val badge = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            // Badges load only for known teams with a logo; otherwise the 30-wide slot stays empty
            // so names still align.
            if (team.logo.isNotEmpty() && !team.tbd)
                badge.load(team.logo) {
                    crossfade(false)
                    size(px(32), px(32))
                }
            row.addView(badge, LinearLayout.LayoutParams(px(30), px(30)).apply { rightMargin = px(8) })
            // Dimmed rows are losers of a decided tie, or placeholders.
            val name = tv.text(if (team.tbd) "A definir" else team.name, 21,
                if (dim || team.tbd) muted else Color.WHITE, isWinner)
            name.isSingleLine = true; name.ellipsize = TextUtils.TruncateAt.END
            if (isWinner) name.typeface = Typeface.DEFAULT_BOLD
            row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Placar: 2 colunas quando há ida e volta (ou quando a coluna pede), senão 1.
            val colCount = if (multi || twoCells) 2 else 1
            for (c in 0 until colCount) {
                // With two legs, cell c shows leg c; a forced two-cell layout on a single-leg tie
                // shows that leg in cell 0 and leaves cell 1 blank.
                val leg = t.legs.getOrNull(if (multi) c else 0)
                val showScore = leg != null && (leg.state == "finished" || leg.state == "live")
                         && (multi || c == 0)
                // Unstarted legs and unknown goals give an empty cell rather than a zero.
                val score = if (showScore) goalsOf(leg!!, team, t)?.toString() ?: "" else ""
                // Penalties go only on the current leg, appended as "(n)" after the goals.
                val cell = if (showScore && leg === curLeg) {
                    val p = if (idx == 0) t.penA else t.penB
                    SpannableStringBuilder(score).apply {   // pênaltis em sobrescrito, menores que o placar
                        if (p != null) {
                            val s = length; append("($p)")
                            setSpan(SuperscriptSpan(), s, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            setSpan(RelativeSizeSpan(0.6f), s, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                } else SpannableStringBuilder(score)
                // Text is set as a spannable right after, so the superscript spans are kept.
                val scoreCell = tv.text("", 22, if (dim) muted else Color.WHITE, isWinner)
                scoreCell.gravity = Gravity.CENTER; scoreCell.isSingleLine = true
                scoreCell.setText(cell, TextView.BufferType.SPANNABLE)
                row.addView(scoreCell, LinearLayout.LayoutParams(
                    if (colCount == 2) px(52) else px(56), ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            // Each row has the fixed height rowH, matching the two rows counted in boxH.
            col.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowH))
        }
        return col
    }

    /**
     * Only the home side is matched by name; any other team, even one absent from the leg, gets
     * the away score, and t is unused.
     */
    private fun goalsOf(leg: CupLegUi, team: CupTeamUi, @Suppress("UNUSED_PARAMETER") t: CupTieUi): Int? =
        if (leg.home.name == team.name) leg.sh else leg.sa

    private val rowH get() = px(42)
    private val gapX get() = px(54)

    /**
     * Only the selected box gets selectedBg, and only while the viewport has focus; every other
     * box gets a fresh idleBg.
     */
    private fun paintSelection() {
        val focused = viewport.hasFocus()
        nodes.forEachIndexed { ci, col -> col.forEachIndexed { ni, n ->
            n.box?.background = if (focused && ci == selCol && ni == selIdx) selectedBg() else idleBg() } }
    }

    /** Pan lógico = "scroll do browser" (sem zoom): mantém o selecionado inteiro visível. */
    private fun ensureVisible(force: Boolean = false) {
        // Before layout, a missing node or a zero-size viewport returns without touching the pan.
        val node = nodes.getOrNull(selCol)?.getOrNull(selIdx) ?: return
        val vw = viewport.width.toFloat(); val vh = viewport.height.toFloat()
        if (vw <= 0f || vh <= 0f) return
        // Box position in content coordinates, computed as show placed it.
        val bx = (selCol * (boxW + gapX)).toFloat()
        val by = node.cy - boxH / 2f
        val margin = px(16).toFloat()
        val cw = content.width.toFloat(); val ch = content.height.toFloat()
        // Each edge pulls the pan just enough to show the box with a margin, 40 at the top for
        // headers; e.g. a box at x 768, width 330, in a 960 viewport gives offX 768+330−960+16 =
        // 154.
        if (bx - offX < margin) offX = bx - margin                       // limite esquerdo
        if (bx + boxW - offX > vw - margin) offX = bx + boxW - vw + margin
        if (by - offY < px(40)) offY = by - px(40)
        if (by + boxH - offY > vh - margin) offY = by + boxH - vh + margin
        // Clamping keeps content edges inside the viewport; content smaller than the viewport
        // keeps the pan at zero.
        offX = offX.coerceIn(0f, (cw - vw).coerceAtLeast(0f))
        offY = offY.coerceIn(0f, (ch - vh).coerceAtLeast(0f))
        // Cancelling first lets a new 120 ms move start from the current translation on rapid key
        // presses.
        content.animate().cancel()
        if (force) { content.translationX = -offX; content.translationY = -offY }
        else content.animate().translationX(-offX).translationY(-offY).setDuration(120).start()
    }

    /**
     * Index of the box in col whose centre is nearest cy, or 0 for an empty or missing column, so
     * sideways moves keep roughly the same height.
     */
    private fun closest(col: Int, cy: Float): Int =
        nodes.getOrNull(col)?.withIndex()?.minByOrNull { abs(it.value.cy - cy) }?.index ?: 0

    /**
     * Returns true for every D-pad key, so focus never moves by default search; edges are reported
     * through the callbacks instead.
     */
    private fun key(k: Int, e: KeyEvent): Boolean {
        if (k != KeyEvent.KEYCODE_DPAD_LEFT && k != KeyEvent.KEYCODE_DPAD_RIGHT &&
            k != KeyEvent.KEYCODE_DPAD_UP && k != KeyEvent.KEYCODE_DPAD_DOWN) return false
        // Key-up events are consumed without moving.
        if (e.action != KeyEvent.ACTION_DOWN) return true
        val cur = nodes.getOrNull(selCol)?.getOrNull(selIdx) ?: return true
        when (k) {
            // Up at the top row calls onUpEdge; down at the bottom and right at the last column do
            // nothing.
            KeyEvent.KEYCODE_DPAD_UP -> if (selIdx > 0) selIdx-- else { onUpEdge(); return true }
            KeyEvent.KEYCODE_DPAD_DOWN -> if (selIdx < (nodes[selCol].size - 1)) selIdx++
            KeyEvent.KEYCODE_DPAD_LEFT -> if (selCol > 0) { selCol--; selIdx = closest(selCol, cur.cy) }
                else { onLeftEdge(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (selCol < nodes.size - 1) { selCol++; selIdx = closest(selCol, cur.cy) }
        }
        paintSelection(); ensureVisible(); return true
    }

    // Linhas de ligação: saem do centro do confronto de origem, dobram no meio do vão
    // e entram retas no centro do confronto seguinte.
    private inner class Lines(ctx: Context) : View(ctx) {
        /**
         * Snapshot of the node grid and sizes; set invalidates so the next draw uses them.
         */
        private var cols: List<List<Node>> = emptyList(); private var bw = 0; private var gx = 0; private var bh = 0
        fun set(c: List<List<Node>>, w: Int, g: Int, h: Int) { cols = c; bw = w; gx = g; bh = h; invalidate() }
        override fun onDraw(cv: Canvas) {
            // Column 0 has no feeders, so drawing starts at column 1.
            for (ci in 1 until cols.size) {
                cols[ci].forEach { n -> if (n.label != null) return@forEach   // a disputa do 3º lugar não recebe linhas
                    n.feeders.forEach { f ->
                        val x1 = (ci - 1) * (bw + gx) + bw.toFloat()
                        val x3 = (ci * (bw + gx)).toFloat()
                        val x2 = (x1 + x3) / 2f
                        val path = Path(); path.moveTo(x1, f.cy); path.lineTo(x2, f.cy)
                        path.lineTo(x2, n.cy); path.lineTo(x3, n.cy)   // trecho reto de entrada
                        cv.drawPath(path, paint)
                    } } }
        }
        /**
         * Initialised with the instance, so it is ready before any draw despite being declared
         * after onDraw.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = px(2).toFloat(); color = Color.parseColor("#44FFFFFF") }
    }
}
