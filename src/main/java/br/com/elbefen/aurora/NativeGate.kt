/*
 * Shows a modal password prompt over the NativeTv root view and runs an action only after the host
 * confirms the password. ask builds the overlay on first use, clears the field and status, stores
 * the callbacks and the view that had focus, and then shows the overlay. submit marks the gate
 * busy and sends a verify request through tv.emit. The answer must come back through onResult,
 * which either closes the prompt and runs the ok callback or shows an error and clears the field.
 * Cancelling, Back and a successful result all go through close, which hides the keyboard and
 * gives focus back to the opener.
 */
package br.com.elbefen.aurora

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

// ── Parental gate: password modal ─────────────────

class NativeGate(private val tv: NativeTv) {
    /**
     * Reads tv.activity on each access instead of keeping its own copy.
     */
    private val a: Activity get() = tv.activity
    private fun px(v: Number) = tv.px(v)

    /**
     * Stays null until the first ask and serves as the built flag. The lateinit views below are
     * only assigned in build, so touching them before the first ask throws.
     */
    private var layer: FrameLayout? = null
    private lateinit var title: TextView
    private lateinit var desc: TextView
    private lateinit var field: EditText
    private lateinit var status: TextView
    private lateinit var okBtn: LinearLayout
    private lateinit var cancelBtn: LinearLayout
    /**
     * True from submit until onResult. While set, it blocks a second submission and keeps the ok
     * button dimmed.
     */
    private var busy = false
    private var onOk: () -> Unit = {}
    private var onCancel: () -> Unit = {}
    /**
     * Holds the view that had focus when the prompt opened, so close can give focus back to it.
     */
    private var opener: View? = null

    /**
     * False before the first build, because a null layer never equals VISIBLE.
     */
    val isOpen get() = layer?.visibility == View.VISIBLE

    // Background that shows a gradient ring while focused.
    private fun ring(fill: Int, r: Int, stroke: Int?): StateListDrawable {
        val sd = StateListDrawable()
        // The focused state must be added first. StateListDrawable uses the first matching entry,
        // and the empty state set added below matches every state, so adding it first would hide
        // the ring.
        sd.addState(intArrayOf(android.R.attr.state_focused),
            LayerDrawable(arrayOf(
                GradientDrawable().apply { setColor(fill); cornerRadius = px(r).toFloat() },
                GradientRing(px(4).toFloat(), px(r).toFloat(), tv.lilac, tv.accent)
            )))
        sd.addState(intArrayOf(), GradientDrawable().apply {
            setColor(fill); cornerRadius = px(r).toFloat()
            // The flat stroke appears only when the view is unfocused. When focused, the 4px
            // GradientRing draws over the fill instead.
            if (stroke != null) setStroke(px(2), stroke)
        })
        return sd
    }

    private fun button(label: String, primary: Boolean, onClick: () -> Unit): LinearLayout {
        val b = LinearLayout(a).apply {
            gravity = Gravity.CENTER
            isFocusable = true; isFocusableInTouchMode = true
            setPadding(px(24), px(15), px(24), px(15))
            // The primary button gets a white fill and no stroke. The secondary button gets a
            // translucent fill with a faint stroke.
            background = ring(
                if (primary) Color.WHITE else Color.parseColor("#26FFFFFF"),
                14, if (primary) null else Color.parseColor("#33FFFFFF")
            )
        }
        b.addView(tv.text(label, 28,
            if (primary) Color.parseColor("#0A0B10") else Color.WHITE, true)
            .apply { isSingleLine = true })
        b.setOnClickListener { onClick() }
        return b
    }

    private fun build() {
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#F2101420")); cornerRadius = px(22).toFloat()
                setStroke(px(2), Color.parseColor("#33FFFFFF"))
            }
            setPadding(px(44), px(36), px(44), px(30))
        }
        title = tv.text("", 38, Color.WHITE, true)
        desc = tv.text("", 25, tv.muted).apply {
            setPadding(0, px(10), 0, px(24)); isSingleLine = false; setLineSpacing(0f, 1.15f)
        }
        card.addView(title); card.addView(desc)

        field = EditText(a).apply {
            hint = "Senha"
            setHintTextColor(Color.parseColor("#6B7388"))
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.sp(28))
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_DONE
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setPadding(px(24), px(18), px(24), px(18))
            background = ring(Color.parseColor("#33000000"), 14, Color.parseColor("#3AFFFFFF"))
            isFocusable = true; isFocusableInTouchMode = true
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
                // Re-evaluates the ok button after every edit, so its enabled look follows whether
                // the field is empty.
                override fun afterTextChanged(e: Editable?) { refresh() }
            })
            setOnEditorActionListener { _, i, _ ->
                if (i == EditorInfo.IME_ACTION_DONE) { submit(); true } else false
            }
            setOnClickListener { showIme() }
            // DOWN moves focus to Liberar and UP is consumed, so focus cannot leave the card
            // upward. LEFT and RIGHT return false so they still move the text cursor.
            setOnKeyListener { _, code, ev ->
                if (ev.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (code) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> { okBtn.requestFocus(); true }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { showIme(); true }
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> false
                    KeyEvent.KEYCODE_DPAD_UP -> true
                    else -> false
                }
            }
        }
        card.addView(field, LinearLayout.LayoutParams(-1, -2))

        status = tv.text("", 24, tv.muted, true).apply {
            setPadding(0, px(14), 0, 0); isSingleLine = false
        }
        card.addView(status)

        val row = LinearLayout(a).apply {
            gravity = Gravity.END
            setPadding(0, px(26), 0, 0)
        }
        cancelBtn = button("Cancelar", false) { cancel() }
        okBtn = button("Liberar", true) { submit() }
        row.addView(cancelBtn, LinearLayout.LayoutParams(px(220), -2).apply { rightMargin = px(18) })
        row.addView(okBtn, LinearLayout.LayoutParams(px(220), -2))
        card.addView(row)
        // Cancelar has no left neighbour and Liberar has no right neighbour. Those presses are
        // consumed and do nothing, which keeps D-pad focus inside the row.
        buildRowKeys(this, cancelBtn, null, okBtn)
        buildRowKeys(this, okBtn, cancelBtn, null)

        layer = FrameLayout(a).apply {
            visibility = View.GONE
            // Being clickable makes the dimmed backdrop consume touches, so views underneath
            // cannot be tapped while the prompt is open.
            isClickable = true
            setBackgroundColor(Color.parseColor("#B3000000"))
            addView(card, FrameLayout.LayoutParams(px(820), -2, Gravity.CENTER))
        }
        tv.view.addView(layer, FrameLayout.LayoutParams(-1, -1))
    }

    private fun buildRowKeys(g: NativeGate, btn: View, left: View?, right: View?) {
        btn.setOnKeyListener { _, code, ev ->
            if (ev.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (code) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { left?.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { right?.requestFocus(); true }
                // g is always this gate, so UP from either button returns focus to the password
                // field.
                KeyEvent.KEYCODE_DPAD_UP -> { g.field.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> true
                else -> false
            }
        }
    }

    private fun refresh() {
        // Alpha doubles as the enabled flag, because submit refuses to run whenever alpha is below
        // 1.
        okBtn.alpha = if (!busy && field.text.isNotEmpty()) 1f else 0.45f
    }

    private fun showIme() {
        field.requestFocus()
        val imm = a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(field, InputMethodManager.SHOW_FORCED)
    }

    private fun hideIme() {
        val imm = a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(field.windowToken, 0)
    }

    /** Open the modal; ok fires only after the password has been verified. */
    fun ask(heading: String, message: String, ok: () -> Unit, cancel: () -> Unit = {}) {
        if (layer == null) build()
        title.text = heading
        desc.text = message
        // Calling refresh after clearing the field makes Liberar start dimmed, since an empty
        // field counts as disabled.
        field.setText(""); status.text = ""; busy = false; refresh()
        this.onOk = ok; this.onCancel = cancel
        // This must run before field.requestFocus below; otherwise the field itself would be
        // recorded as the opener.
        opener = tv.view.findFocus()
        layer!!.visibility = View.VISIBLE
        layer!!.bringToFront()
        field.requestFocus()
    }

    private fun close() {
        hideIme()
        layer?.visibility = View.GONE
        val op = opener; opener = null
        // The opener may have been detached while the prompt was up. In that case focus is simply
        // not restored.
        if (op != null && op.isAttachedToWindow) op.requestFocus()
    }

    private fun cancel() {
        val cb = onCancel
        close()
        // The callback runs after close, so if it calls ask again, the new prompt is not hidden by
        // this close.
        cb()
    }

    /**
     * Returns true only when it consumed a Back press by cancelling an open prompt.
     */
    fun back(): Boolean {
        if (!isOpen) return false
        cancel()
        return true
    }

    private fun submit() {
        // Ignores a submission that is already pending or comes from an empty field.
        if (busy || okBtn.alpha < 1f) return
        hideIme()
        busy = true
        status.setTextColor(tv.muted); status.text = "Verificando..."
        refresh()
        // Nothing is returned here. The host must answer by calling onResult with the verification
        // outcome.
        tv.emit(JSONObject().put("type", "settings:verifyparental")
            .put("password", field.text.toString()).put("purpose", "gate"))
    }

    fun onResult(ok: Boolean, message: String) {
        // A result that arrives after the prompt was cancelled is dropped, so neither callback
        // runs.
        if (!isOpen) return
        busy = false
        if (ok) {
            val cb = onOk
            close()
            cb()
        } else {
            status.setTextColor(Color.parseColor("#FF4D4D"))
            // If the message is empty, the default wrong-password text is shown instead.
            status.text = message.ifEmpty { "Senha incorreta." }
            field.setText(""); refresh()
            field.requestFocus()
        }
    }
}
