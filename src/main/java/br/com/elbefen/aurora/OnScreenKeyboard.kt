/*
 * An on-screen keyboard for typing a search term on a TV with the D-pad. It builds a vertical
 * layout holding a title, an input box with a mic button, a six-column grid of A–Z and 0–9 keys,
 * and an action row. Key clicks, setTerm and voice results all rewrite termValue, call render to
 * refresh the box, then pass the term to onChange. rows mirrors the grid, so move can turn D-pad
 * presses into focus changes; it hands row edges to onLeft/onRight and the top edge to the mic
 * button. build runs from init, so box and micBtn are ready before any public call.
 */
package br.com.elbefen.aurora

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class OnScreenKeyboard(
    private val tv: NativeTv,
    private val onChange: (String) -> Unit,
    private val onLeft: () -> Unit,
    private val onRight: () -> Unit,
    private val onUp: () -> Unit,
    private val title: String = "Buscar filmes",
    private val hint: String = "Digite o nome do filme"
) {
    /**
     * The typed term itself; setTerm, letter keys and voice input each apply the 40-character cap.
     */
    private var termValue = ""
    private lateinit var box: TextView
    private lateinit var micBtn: ImageView
    /**
     * One list per visual row, top to bottom, with the action row last; move indexes it by the
     * (row, col) pair captured when each key was built.
     */
    private val rows = mutableListOf<List<View>>()

    val view = LinearLayout(tv.activity).apply { orientation = LinearLayout.VERTICAL }
    val term: String get() = termValue

    init { build() }

    fun setTerm(value: String) {
        // A 50-character value keeps only its first 40 characters.
        termValue = value.take(40)
        render()
        onChange(termValue)
    }

    /**
     * Unlike setTerm and key presses, clearing does not call onChange.
     */
    fun clear() {
        termValue = ""
        render()
    }

    fun startVoice() { listenVoice() }
    /**
     * Focuses the "A" key; the mic button's down press lands here.
     */
    fun focusFirst() { rows.firstOrNull()?.firstOrNull()?.requestFocus() }

    private fun build() {
        val context = tv.activity
        view.addView(
            tv.text(title, 38, android.graphics.Color.WHITE, true).apply {
                setPadding(0, 0, 0, tv.px(10))
            }
        )

        box = tv.text("", 40, android.graphics.Color.WHITE, true).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                setColor(android.graphics.Color.parseColor("#22FFFFFF"))
                cornerRadius = tv.px(16).toFloat()
                setStroke(tv.px(2), android.graphics.Color.parseColor("#55FFFFFF"))
            }
            setPadding(tv.px(24), 0, tv.px(24), 0)
        }

        micBtn = ImageView(context).apply {
            setImageResource(R.drawable.ic_nav_mic)
            setColorFilter(android.graphics.Color.parseColor("#DCE2F0"))
            setPadding(tv.px(20), tv.px(20), tv.px(20), tv.px(20))
            isFocusable = true
            isFocusableInTouchMode = true
            background = tv.ringBg(14)
            setOnClickListener { listenVoice() }
            setOnKeyListener { _, code, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (code) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> onLeft()
                    KeyEvent.KEYCODE_DPAD_RIGHT -> onRight()
                    KeyEvent.KEYCODE_DPAD_UP -> onUp()
                    KeyEvent.KEYCODE_DPAD_DOWN -> focusFirst()
                    else -> return@setOnKeyListener false
                }
                true
            }
        }

        view.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(box, LinearLayout.LayoutParams(0, tv.px(80), 1f))
                addView(micBtn, LinearLayout.LayoutParams(tv.px(80), tv.px(80)).apply { leftMargin = tv.px(12) })
            },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = tv.px(12) }
        )

        // The 36 keys chunked by six give six full rows, from A–F down to 4–9.
        val keys = ('A'..'Z').map { it.toString() } + ('0'..'9').map { it.toString() }
        keys.chunked(6).forEachIndexed { r, items ->
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            val rowViews = mutableListOf<View>()
            items.forEachIndexed { c, key ->
                val btn = buildKey(key, r, c)
                rowViews.add(btn)
                row.addView(btn, LinearLayout.LayoutParams(0, tv.px(72), 1f).apply {
                    setMargins(tv.px(5), tv.px(5), tv.px(5), tv.px(5))
                })
            }
            rows.add(rowViews)
            view.addView(row)
        }

        // r is 6 here, so the action keys get the last row index and move treats them as the
        // bottom row.
        val r = rows.size
        val actionRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val actionViews = mutableListOf<View>()
        // The weights share the row width, so the space key is widest.
        listOf("ESPAÇO" to 2.2f, "APAGAR" to 1.7f, "LIMPAR" to 1.5f).forEachIndexed { c, (key, weight) ->
            val btn = buildKey(key, r, c)
            actionViews.add(btn)
            actionRow.addView(btn, LinearLayout.LayoutParams(0, tv.px(72), weight).apply {
                setMargins(tv.px(5), tv.px(5), tv.px(5), tv.px(5))
            })
        }
        rows.add(actionViews)
        view.addView(actionRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = tv.px(4) })
        render()
    }

    private fun buildKey(label: String, row: Int, col: Int): TextView {
        // Multi-character action labels get size 28 so they fit; single characters get 40.
        return tv.text(label, if (label.length > 1) 28 else 40, android.graphics.Color.parseColor("#DCE2F0"), true).apply {
            gravity = Gravity.CENTER
            isFocusable = true
            isFocusableInTouchMode = true
            background = tv.ringBg(14)
            onFocusChangeListener = View.OnFocusChangeListener { view, focused ->
                (view as TextView).setTextColor(if (focused) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#DCE2F0"))
            }
            setOnClickListener { type(label) }
            // Only key-down presses that move handles are consumed; returning false lets other
            // codes reach default handling, such as the click.
            setOnKeyListener { _, code, event -> event.action == KeyEvent.ACTION_DOWN && move(row, col, code) }
        }
    }

    private fun render() {
        // An empty term shows the dimmed hint in regular 30 sp text; otherwise the term shows in
        // bold at 40 sp.
        if (termValue.isEmpty()) {
            box.text = hint
            box.setTextColor(android.graphics.Color.parseColor("#7F889E"))
            box.typeface = Typeface.DEFAULT
            box.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.sp(30))
        } else {
            // The bar acts as a caret on screen only; termValue never contains it.
            box.text = "$termValue▏"
            box.setTextColor(android.graphics.Color.WHITE)
            box.typeface = Typeface.DEFAULT_BOLD
            box.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.sp(40))
        }
    }

    private fun type(label: String) {
        termValue = when (label) {
            "ESPAÇO" -> if (termValue.isEmpty() || termValue.endsWith(" ")) termValue else "$termValue "
            "APAGAR" -> termValue.dropLast(1)
            "LIMPAR" -> ""
            else -> if (termValue.length < 40) termValue + label else termValue
        }
        render()
        onChange(termValue)
    }

    private fun listenVoice() {
        // The prompt comes from the hint, so the default hint yields "Diga o nome do filme.".
        tv.voice.listen(title, hint.replace("Digite", "Diga") + ".") {
            // Keeps only letters, digits and spaces, then trims and caps at 40, so "Matrix, 2!"
            // becomes "Matrix 2".
            termValue = it.filter { char -> char.isLetterOrDigit() || char == ' ' }.trim().take(40)
            render()
            onChange(term)
        }
    }

    // The action row holds about half as many keys as a letter row, so columns are scaled when moving between them.
    private fun move(row: Int, col: Int, code: Int): Boolean {
        when (code) {
            // At a row's left or right edge, focus leaves the keyboard through the callbacks.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (col > 0) rows[row][col - 1].requestFocus() else onLeft()
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (col < rows[row].size - 1) rows[row][col + 1].requestFocus() else onRight()
            KeyEvent.KEYCODE_DPAD_DOWN -> if (row < rows.size - 1) {
                val targetRow = row + 1
                // Moving down into the action row halves the column, so col 5 of row 5 goes to 2
                // (LIMPAR) and col 3 goes to 1 (APAGAR); the clamp guards shorter rows.
                val targetCol = if (targetRow == rows.size - 1) col / 2 else col
                rows[targetRow][targetCol.coerceAtMost(rows[targetRow].size - 1)].requestFocus()
            }
            KeyEvent.KEYCODE_DPAD_UP -> if (row > 0) {
                val previous = rows[row - 1]
                // Moving up from the action row doubles the column, so APAGAR (1) goes to col 2 of
                // row 5 ("6") and LIMPAR (2) goes to col 4 ("8").
                val targetCol = if (row == rows.size - 1) col * 2 else col
                previous[targetCol.coerceAtMost(previous.size - 1)].requestFocus()
            } else {
                // From the top row, focus goes to the mic button, whose own listener sends up to
                // onUp and down back to focusFirst.
                micBtn.requestFocus()
            }
            else -> return false
        }
        // Every handled direction consumes the event, even when it goes to a callback.
        return true
    }
}
