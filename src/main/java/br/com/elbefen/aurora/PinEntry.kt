/*
 * Shows a numeric PIN as a row of maxLen boxes above a 4x3 keypad of focusable keys. Clicks and
 * hardware key events on any key call add, backspace or onConfirm. add and backspace change value,
 * redraw every box through refresh and then call onChange, while clear and setError only redraw.
 * keyRows keeps the keys as an on-screen grid so the nav callback, which gets every arrow press,
 * can move focus between them.
 */
package br.com.elbefen.aurora

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** PIN numérico em caixas: ● para os dígitos, caixa com borda para o próximo,
 *  e teclado 1-9 / DEL / 0 / OK. Teclas focáveis para D-pad. */
class PinEntry(
    private val tv: NativeTv,
    val maxLen: Int,
    private val nav: (View, Int) -> Unit,
    private val onChange: () -> Unit,
    private val onConfirm: () -> Unit
) {
    /**
     * Read from tv again on every access, not cached.
     */
    private val act get() = tv.activity
    private fun px(v: Number) = tv.px(v)

    /**
     * Grows only through add and shrinks only through backspace, or is reset to empty by clear, so
     * add keeps its length at or below maxLen.
     */
    var value = ""
        private set
    /**
     * Set by setError and cleared by any add or backspace edit; clear leaves it as it is.
     */
    private var error = false

    /**
     * Box i shows the digit at index i of value.
     */
    private val boxes = ArrayList<TextView>()
    /**
     * Four rows of three keys, in the same order they appear on screen.
     */
    val keyRows = ArrayList<List<View>>()
    val view: LinearLayout

    init {
        view = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }

        // caixas de dígito
        val boxRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        // With maxLen 0 no boxes are built and refresh draws nothing.
        repeat(maxLen) { i ->
            val b = TextView(act).apply { gravity = Gravity.CENTER; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.sp(40)) }
            boxes.add(b)
            boxRow.addView(b, LinearLayout.LayoutParams(px(74), px(88)).apply { if (i > 0) leftMargin = px(14) })
        }
        view.addView(boxRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // teclado
        val pad = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        for (row in listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"), listOf("DEL","0","OK"))) {
            val rl = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            val views = ArrayList<View>()
            row.forEachIndexed { i, k ->
                val key = key(k); views.add(key)
                rl.addView(key, LinearLayout.LayoutParams(px(132), px(78)).apply { if (i > 0) leftMargin = px(12) })
            }
            keyRows.add(views)
            pad.addView(rl, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = px(12) })
        }
        view.addView(pad, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = px(16) })

        // Draws the empty state, with the cursor border on box 0 when maxLen is above zero.
        refresh()
    }

    /**
     * A new drawable is built for each key. StateListDrawable uses the first state that matches,
     * and the empty state set matches everything, so the focused entry must be added first.
     */
    private fun keyBg(): StateListDrawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused),
            LayerDrawable(arrayOf(GradientDrawable().apply { setColor(Color.parseColor("#33FFFFFF")); cornerRadius = px(16).toFloat() },
                GradientRing(px(4).toFloat(), px(16).toFloat(), tv.lilac, tv.accent))))
        addState(intArrayOf(),
            GradientDrawable().apply { setColor(Color.parseColor("#1AFFFFFF")); cornerRadius = px(16).toFloat(); setStroke(px(1), Color.parseColor("#33FFFFFF")) })
    }

    private fun key(label: String): View {
        val v = FrameLayout(act).apply {
            isFocusable = true; isFocusableInTouchMode = true; background = keyBg(); setTag(R.id.tag_pin, true)
        }
        when (label) {
            "DEL" -> ImageView(act).apply { setImageResource(R.drawable.ic_pin_back); setColorFilter(Color.WHITE) }
                .also { v.addView(it, FrameLayout.LayoutParams(px(38), px(38), Gravity.CENTER)) }
            "OK" -> ImageView(act).apply { setImageResource(R.drawable.ic_btn_check); setColorFilter(tv.accent) }
                .also { v.addView(it, FrameLayout.LayoutParams(px(40), px(40), Gravity.CENTER)) }
            else -> tv.text(label, 36, Color.WHITE, true).apply { gravity = Gravity.CENTER }
                .also { v.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }
        }
        v.setOnClickListener { when (label) { "DEL" -> backspace(); "OK" -> onConfirm(); else -> add(label) } }
        // Arrow keys from KEYCODE_DPAD_UP to KEYCODE_DPAD_RIGHT form one contiguous range.
        // DPAD_CENTER and ENTER reach else and return false on both down and up, so the view's own
        // click handling still fires the click listener.
        v.setOnKeyListener { keyView, keyCode, event ->
            // fora do ACTION_DOWN, só as setas do D-pad são consumidas
            if (event.action != KeyEvent.ACTION_DOWN) keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT
            else when {
                // The digit codes are contiguous, so KEYCODE_7 minus KEYCODE_0 gives "7". Digits
                // are typed whichever key has focus, even DEL or OK.
                keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> { add((keyCode - KeyEvent.KEYCODE_0).toString()); true }
                keyCode in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> { add((keyCode - KeyEvent.KEYCODE_NUMPAD_0).toString()); true }
                keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL -> { backspace(); true }
                // Returning true hands arrow movement to nav with the focused key, in place of the
                // framework's own focus search.
                keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> { nav(keyView, keyCode); true }
                else -> false
            }
        }
        return v
    }

    /**
     * Always the "1" key, because init fills four rows of three.
     */
    val firstKey: View get() = keyRows[0][0]

    /**
     * When full the digit is dropped without calling onChange. With maxLen 4 and value "123",
     * add("4") gives "1234", and the next add returns at once.
     */
    internal fun add(d: String) { if (value.length >= maxLen) return; error = false; value += d; refresh(); onChange() }
    /**
     * On an empty value nothing changes and onChange is not called.
     */
    internal fun backspace() { if (value.isEmpty()) return; error = false; value = value.dropLast(1); refresh(); onChange() }
    fun clear() { value = ""; refresh() }
    fun setError(on: Boolean) { error = on; refresh() }

    /**
     * Rebuilds every box background. Only the first empty box gets the cursor, and no box does
     * once value is full. With maxLen 4 and value "12", boxes 0 and 1 show ●, box 2 gets the
     * accent border 3 px wide and box 3 gets a plain border 2 px wide. An error colours every
     * border and widens it to 3, whatever its state.
     */
    private fun refresh() {
        boxes.forEachIndexed { i, b ->
            val filled = i < value.length
            val cursor = i == value.length && value.length < maxLen
            b.text = if (filled) "●" else ""
            b.background = GradientDrawable().apply {
                cornerRadius = px(16).toFloat()
                setColor(Color.parseColor(if (filled) "#26FFFFFF" else "#14FFFFFF"))
                setStroke(px(if (cursor || error) 3 else 2),
                    when { error -> Color.parseColor("#FF4D4D"); cursor -> tv.accent; filled -> Color.parseColor("#80FFFFFF"); else -> Color.parseColor("#4DFFFFFF") })
            }
        }
    }
}
