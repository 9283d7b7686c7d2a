/*
 * Builds the settings section as native views over the TV and keeps a local JSON copy of the
 * settings state. The page fills that state through onData, and fill and openPanel render it as
 * focusable cards. Edits go back to the page through tv.emit. A request that expects a reply
 * registers one pending purpose with ask, and onData runs its callback when a result with that
 * purpose arrives. Dialogs are Modal layers kept on a stack, so Back, refocus and closeModal act
 * on the newest one, and closing a dialog returns focus to the view that opened it.
 */
package br.com.elbefen.aurora

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Seção de configurações.
 *
 * Eventos para a página (tv.emit) e as respostas, que voltam por onMoviesData("settings", json):
 * - settings:get {} → o estado: {"parental":bool, "values":{id:valor}, "categories":[{id,name}],
 *   "hidden":[ids], "kids":[ids], "blocked":[ids], "playlists":[{id,name,url,epg,pin:bool}]}
 * - settings:set {key,value}: nenhuma resposta.
 * - settings:setparental {password} → {"parental":true, "result":{"purpose":"setparental","ok","message"}}
 * - settings:categories {kind:"hidden"|"kids"|"blocked", ids} → o estado com as listas novas.
 * - settings:playlist {op:"check"|"save"|"remove"|"pin", id, pin, playlist?, newPin?}
 *   → {"playlists":[...], "result":{"purpose":"pin" (check) | "playlist","ok","message"}}
 * - settings:verifyparental {password,purpose:"gate"} (NativeGate) e settings:cache {} (fillCacheTempAction).
 * Toda resposta pode trazer campos do estado; "result" vai para quem espera aquele purpose.
 */
class NativeSettings(val tv: NativeTv) {
    /**
     * Read through tv on every access rather than stored.
     */
    val a: Activity get() = tv.activity
    private fun px(v: Number) = tv.px(v)

    /**
     * A screen reached from a home card. openPanel turns each entry in rows into a card; panels
     * without rows get no row cards.
     */
    class Panel(val id: String, val title: String, val icon: Int, val rows: List<PRow> = emptyList())
    /**
     * One editable setting. Each choice pairs the shown label with the stored value, and numeric
     * is passed on to panelRowChoiceAction.
     */
    class PRow(val id: String, val label: String, val choices: List<Pair<String, String>>, val numeric: Boolean = false)

    /** Camada com um cartão (título, desc, corpo, botões) sobre a TV; Voltar roda onBack e fecha. */
    inner class Modal(title: String, text: String, val onBack: () -> Unit = modalBackNoOp) {
        // The view that had focus when the modal was built. closeModal sends focus back to it, or
        // to a view with the same tag if it has been detached.
        val opener: View? = a.window.decorView.findFocus()
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = tv.cardBg()
            setPadding(px(44), px(36), px(44), px(30))
        }
        val desc: TextView = tv.text(text, 25, tv.muted).apply { setPadding(0, px(10), 0, px(20)); setLineSpacing(0f, 1.15f) }
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val buttons = LinearLayout(a).apply { gravity = Gravity.END; setPadding(0, px(24), 0, 0) }
        val layer = object : FrameLayout(a) {
            // Setas que nenhuma vista tratou andam só entre as vistas desta janela (step).
            override fun focusSearch(focused: View?, direction: Int): View? = focused?.let { step(it, direction) }
        }.apply {
            // A clickable layer takes touches itself, so they do not reach the views underneath.
            isClickable = true
            // Translucent black scrim over everything behind the card.
            setBackgroundColor(Color.parseColor("#B3000000"))
            // The card is 860 units wide, wraps its height and is centred.
            addView(card, FrameLayout.LayoutParams(px(860), -2, Gravity.CENTER))
        }
        // Set by PinModal, so refocus and mMove can reach the keypad of the top modal.
        var pin: PinModal? = null

        init {
            card.addView(tv.text(title, 38, Color.WHITE, true))
            card.addView(desc); card.addView(body); card.addView(buttons)
            tv.view.addView(layer, FrameLayout.LayoutParams(-1, -1))
            // Building a Modal shows it at once and pushes it onto the stack, making it the top
            // modal for handleBack, refocus and closeModal.
            modals += this
        }

        // Each new button goes to the right of the ones before it. Every dialog here adds its
        // primary button last, and that is the button step lands on when moving down.
        fun button(label: String, primary: Boolean, onClick: () -> Unit): TextView = btn(label, primary, onClick).also {
            buttons.addView(it, LinearLayout.LayoutParams(px(240), -2).apply { leftMargin = px(18) })
        }

        /** Cima/baixo: linha anterior/seguinte do corpo e, abaixo dela, a dos botões (no último, o principal); esquerda/direita
         *  entre os botões. Nos extremos o foco fica. */
        fun step(v: View, dir: Int): View {
            // Each focusable in the body is a row of its own, and all the buttons together form
            // the last row. Example: two fields plus Cancel/Save give rows [[f1], [f2], [Cancel,
            // Save]]. Down from f2 goes to Save, left from Save goes to Cancel, and up from f1
            // stays on f1.
            val rows = (body.getFocusables(View.FOCUS_DOWN).map { listOf(it) } + listOf(buttons.getFocusables(View.FOCUS_DOWN))).filter { it.isNotEmpty() }
            // A view that is not in any row keeps focus.
            val r = rows.indexOfFirst { v in it }.takeIf { it >= 0 } ?: return v
            // Backward and forward count as up and down. The row index is clamped, so the first
            // and last rows are dead ends.
            val nr = (r + when (dir) { View.FOCUS_UP, View.FOCUS_BACKWARD -> -1; View.FOCUS_DOWN, View.FOCUS_FORWARD -> 1; else -> 0 }).coerceIn(0, rows.lastIndex)
            val c = rows[r].indexOf(v) + when (dir) { View.FOCUS_LEFT -> -1; View.FOCUS_RIGHT -> 1; else -> 0 }
            // Moving to another row always lands on that row's last view. Staying in the row moves
            // one column, clamped to the row's ends.
            return if (nr != r) rows[nr].last() else rows[r][c.coerceIn(0, rows[r].lastIndex)]
        }
    }

    /** Modal de PIN: PinEntry com o teclado, contador de dígitos (DigitRow), status e Cancelar/OK. */
    inner class PinModal(title: String, text: String, okLabel: String) {
        /**
         * Back runs pinModalCloseAlternateAction, then handleBack closes the modal if that action
         * did not.
         */
        val m = Modal(title, text, pinModalCloseAlternateAction)
        /**
         * A four-digit entry whose key, refresh and submit callbacks are bound to this modal.
         */
        val entry = PinEntry(tv, 4, pinModalKeyHandler, pinModalRefreshAction(this), pinModalSubmitAction(this))
        val status: TextView = tv.text("", 24, tv.muted, true).apply { gravity = Gravity.CENTER; setPadding(0, px(14), 0, 0) }
        /**
         * busy dims OK while a check is pending (see refresh). step and first belong to the
         * two-step new-PIN flow, and askNewRestart resets them.
         */
        var busy = false
        var step = 1
        var first = ""
        /**
         * Callers assign the real action after construction.
         */
        var onOk: (String) -> Unit = pinModalOkIgnore
        private val cancel = m.button("Cancelar", false, pinModalCloseAction)
        private val ok = m.button(okLabel, true, pinModalSubmitAlternateAction(this))
        /**
         * The grid mMove navigates: the keypad rows, then a final [Cancel, OK] row.
         */
        val grid: List<List<View>> get() = entry.keyRows + listOf(listOf<View>(cancel, ok))

        init {
            m.pin = this
            // The counter reads the current length on each draw, for example "2/4" after two
            // digits.
            m.body.addView(DigitRow(a, tv, 24, tv.muted) { "${entry.value.length}/${entry.maxLen}" },
                LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL })
            m.body.addView(entry.view, LinearLayout.LayoutParams(-1, -2))
            m.body.addView(status, LinearLayout.LayoutParams(-1, -2))
            // Arrow keys on Cancel/OK go to the keypad's handler instead of the default focus
            // search. Both press and release are consumed, but only the press moves focus.
            for (b in listOf(cancel, ok)) b.setOnKeyListener { v, k, e ->
                if (k !in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT) return@setOnKeyListener false
                if (e.action == KeyEvent.ACTION_DOWN) pinModalKeyHandler(v, k)
                true
            }
            refresh()
            entry.firstKey.requestFocus()
        }

        /**
         * Alpha doubles as the enabled flag. OK is fully opaque only when all maxLen digits are
         * entered and no check is pending.
         */
        fun refresh() { ok.alpha = if (entry.value.length == entry.maxLen && !busy) 1f else 0.45f }
        /**
         * Does nothing while OK is dimmed, for example with 3 of 4 digits or while busy.
         */
        fun submit() { if (ok.alpha >= 1f) onOk(entry.value) }
        fun setOkLabel(s: String) { ok.text = s }
        /**
         * Re-opens entry after a rejected PIN: marks the entry in error, empties it, shows msg in
         * red and puts focus back on the first key.
         */
        fun fail(msg: String) {
            busy = false
            entry.setError(true); entry.clear()
            status.setTextColor(Color.parseColor("#FF4D4D")); status.text = msg
            refresh(); entry.firstKey.requestFocus()
        }
    }

    /**
     * Stack of open modals, newest last.
     */
    private val modals = ArrayList<Modal>()
    /**
     * onData replaces its top-level keys, and local edits such as put and openHide write into it
     * directly.
     */
    private var state = JSONObject()
    /**
     * At most one pending request at a time; a new ask overwrites the previous one.
     */
    private var waiting: Pair<String, (Boolean, String) -> Unit>? = null
    private var openPanelView: Panel? = null
    /**
     * Tag of the home card that had focus when the first panel opened; closePanel returns focus to
     * it.
     */
    private var panelOpener: String? = null
    /**
     * Save button and validity check of the most recently opened form, read by refreshForm.
     * Opening another form replaces both.
     */
    private var formSave: View? = null
    private var formValid: () -> Boolean = { false }

    private val panels = listOf(
        Panel("player", "Reprodução", R.drawable.ic_btn_play, listOf(
            PRow("quality", "Qualidade padrão", listOf("Automática" to "auto", "Full HD" to "fhd", "HD" to "hd", "SD" to "sd")),
            PRow("buffer", "Buffer", listOf("2 s" to "2", "5 s" to "5", "10 s" to "10"), true))),
        Panel("display", "Interface", R.drawable.ic_set_eye, listOf(
            PRow("clock", "Relógio", listOf("24 horas" to "24h", "12 horas" to "12h")),
            PRow("start", "Abrir em", listOf("TV ao vivo" to "tv", "Filmes" to "movies", "Jogos" to "games")))),
    )
    private val support = Panel("support", "Suporte", R.drawable.ic_nav_support)
    /**
     * Maps the first letter of a parental panel id or an openHide kind to the state list it edits.
     */
    private val kinds = mapOf("h" to "hidden", "k" to "kids", "b" to "blocked")

    private val home = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(px(60), px(40), px(60), px(60)) }
    private val panelBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(px(60), px(40), px(60), px(60)) }
    private val homeScroll = ScrollView(a).apply { addView(home) }
    /**
     * Hidden until openPanel runs; only one of the two scrolls is visible at a time.
     */
    private val panelScroll = ScrollView(a).apply { addView(panelBox); visibility = View.GONE }
    /**
     * Root view: both scrolls stacked in one frame and switched by visibility.
     */
    val view: View = FrameLayout(a).apply { addView(homeScroll, -1, -1); addView(panelScroll, -1, -1) }

    /** Also runs when the page hands a new TV list while the section is open: what is open stays. */
    fun enter() {
        // Draws from the cached state first. It then asks the page for fresh state, and onData
        // redraws when that arrives.
        fill()
        tv.emit(JSONObject().put("type", "settings:get"))
        // Focus moves only when it is outside this section, so re-entering keeps the user's place.
        if (!view.hasFocus()) refocus()
    }

    fun refocus() {
        // Priority: the top modal, then the open panel, then home.
        val top = modals.lastOrNull()
        when {
            top != null -> (top.pin?.entry?.firstKey ?: top.card.findFocusable())?.requestFocus()
            openPanelView != null -> panelBox.findFocusable()?.requestFocus()
            else -> home.findFocusable()?.requestFocus()
        }
    }

    /**
     * First focusable in downward order, or null when there is none.
     */
    private fun View.findFocusable(): View? = getFocusables(View.FOCUS_DOWN).firstOrNull()

    /**
     * Returns true when Back was handled here; false leaves it to the caller.
     */
    fun handleBack(): Boolean {
        // If the parental gate handles Back, nothing else runs.
        if (tv.gate.back()) return true
        val top = modals.lastOrNull()
        // onBack may close the modal itself; the identity check keeps the modal beneath it from
        // being closed too.
        if (top != null) { top.onBack(); if (modals.lastOrNull() === top) closeModal(); return true }
        if (openPanelView != null) { closePanel(); return true }
        return false
    }

    fun onData(o: JSONObject) {
        // Top-level keys replace the stored ones whole, so nested objects such as values are not
        // merged.
        for (k in o.keys()) if (k != "result") state.put(k, o.get(k))
        val r = o.optJSONObject("result")
        val w = waiting
        // A result for another purpose is ignored, and the pending callback keeps waiting.
        if (r != null && w != null && w.first == r.optString("purpose")) {
            // Cleared before the call so the callback can start a new ask.
            waiting = null
            w.second(r.optBoolean("ok"), r.optString("message"))
        }
        // Redraws only when the reply carried state besides result. Example: {"result":{...}} has
        // length 1 with r set, and 1 > 1 is false. {"parental":true,"result":{...}} has length 2,
        // so home is redrawn.
        if (o.length() > (if (r != null) 1 else 0)) fill()
    }

    private fun ask(o: JSONObject, purpose: String, then: (Boolean, String) -> Unit) {
        waiting = purpose to then
        tv.emit(o)
    }

    // ── home ─────────────────

    fun fill() {
        // Keeps the focused view's tag only if a card with that tag exists in home, so focus can
        // be restored after the rebuild.
        val key = (a.window.decorView.findFocus()?.tag as? String)?.takeIf { home.findViewWithTag<View>(it) != null }
        // Every card is rebuilt, so views captured before fill are no longer in home afterwards.
        home.removeAllViews()
        home.addView(tv.text("Configurações", 46, Color.WHITE, true))
        header("Preferências")
        for (pn in panels) card("card:${pn.id}", pn.icon, pn.title, pn.rows.joinToString(" · ") { it.label }, onClick = panelCardAction(pn))

        header("Armazenamento")
        val act = a as? MainActivity
        // If the activity is not MainActivity, both sizes show as 0 B.
        val (temp, img) = act?.cacheSizes() ?: (0L to 0L)
        card("cache:temp", R.drawable.ic_set_data, "Limpar cache temporário", size(temp)) {
            askConfirm("Limpar cache temporário", "Os arquivos temporários (${size(temp)}) serão apagados.", "Limpar", true, fillCacheTempAction(act))
        }
        card("cache:img", R.drawable.ic_nav_trash, "Limpar cache de imagens", size(img)) {
            askConfirm("Limpar cache de imagens", "As imagens guardadas (${size(img)}) serão baixadas de novo.", "Limpar", true, fillCacheImageAction(act))
        }

        header("Controle parental")
        val par = listOf(
            Panel("pwd", if (hasParental()) "Alterar senha parental" else "Definir senha parental", R.drawable.ic_set_person),
            Panel("hide", "Ocultar categorias", R.drawable.ic_set_hide),
            Panel("kids", "Categorias infantis", R.drawable.ic_nav_kids),
            Panel("block", "Bloquear categorias", R.drawable.ic_tv_lock))
        // parSub gives the subtitles: whether a password is set, or how many ids are in the
        // category list.
        for (pn in par) card("par:${pn.id}", pn.icon, pn.title, parSub(pn.id), onClick = fillParentalCardAction(pn))

        header("Listas")
        val pls = state.optJSONArray("playlists") ?: JSONArray()
        for (i in 0 until pls.length()) {
            val pl = pls.getJSONObject(i)
            val lock = if (pl.optBoolean("pin")) "  🔒" else ""
            card("pl:${pl.optString("id")}", R.drawable.ic_nav_list, pl.optString("name") + lock, pl.optString("url")) { openOptions(pl) }
        }

        header("Ajuda")
        card("card:support", support.icon, support.title, "Contatos e horário de atendimento", onClick = panelCardAction(support))
        home.addView(tv.text("Versão ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", 22, tv.muted).apply { setPadding(0, px(24), 0, 0) })

        // Falls back to the first card when the remembered one is gone, for example a playlist
        // that was removed.
        if (key != null) (home.findViewWithTag<View>(key) ?: home.findFocusable())?.requestFocus()
    }

    /**
     * Uses the id's first letter: "hide" → h → hidden, "kids" → k → kids, "block" → b → blocked.
     * Any other letter falls back to hidden.
     */
    private fun parSub(id: String): String = when (id) {
        "pwd" -> if (hasParental()) "Senha definida" else "Nenhuma senha"
        else -> "${ids(kinds[id.take(1)] ?: "hidden").size} selecionadas"
    }

    /**
     * 1024-based units with one decimal in pt-BR format. Example: 900 → "900 B", 1536 → "1,5 KB",
     * 3145728 → "3,0 MB".
     */
    private fun size(b: Long): String = when {
        b < 1024 -> "$b B"
        b < 1024 * 1024 -> String.format(Locale.forLanguageTag("pt-BR"), "%.1f KB", b / 1024.0)
        else -> String.format(Locale.forLanguageTag("pt-BR"), "%.1f MB", b / 1048576.0)
    }

    private fun header(s: String) = home.addView(tv.text(s, 28, tv.accent, true).apply { setPadding(0, px(30), 0, px(10)) })

    /**
     * Builds a focusable card tagged with key. fill, closePanel, put and closeModal use that tag
     * to find the card again after a rebuild. The icon is child 0, which openHide reuses as a
     * checkbox.
     */
    private fun card(key: String, icon: Int, title: String, sub: String, box: LinearLayout = home, onClick: () -> Unit): View {
        val c = LinearLayout(a).apply {
            tag = key
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true; isFocusableInTouchMode = true
            background = tv.ringBg(16)
            setPadding(px(24), px(16), px(24), px(16))
            setOnClickListener { onClick() }
        }
        c.addView(ImageView(a).apply { setImageResource(icon); setColorFilter(Color.WHITE) }, LinearLayout.LayoutParams(px(40), px(40)))
        val texts = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(px(22), 0, 0, 0) }
        texts.addView(tv.text(title, 28, Color.WHITE, true))
        // An empty subtitle adds no second line.
        if (sub.isNotEmpty()) texts.addView(tv.text(sub, 22, tv.muted).apply { isSingleLine = true })
        c.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        box.addView(c, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10) })
        return c
    }

    /**
     * Focusable text button; primary buttons use the accent color.
     */
    private fun btn(label: String, primary: Boolean, onClick: () -> Unit): TextView =
        tv.text(label, 27, if (primary) tv.accent else Color.WHITE, true).apply {
            gravity = Gravity.CENTER; isSingleLine = true
            isFocusable = true; isFocusableInTouchMode = true
            background = tv.ringBg(14)
            setPadding(px(20), px(14), px(20), px(14))
            setOnClickListener { onClick() }
        }

    // ── panels ─────────────────

    fun openPanel(p: Panel) {
        // Only the first open records the opener. When put reopens the panel, the original home
        // card stays the one closePanel returns to.
        if (openPanelView == null) panelOpener = a.window.decorView.findFocus()?.tag as? String
        openPanelView = p
        panelBox.removeAllViews()
        panelBox.addView(tv.text(p.title, 46, Color.WHITE, true).apply { setPadding(0, 0, 0, px(20)) })
        if (p.id == support.id) fillSupport()
        val values = state.optJSONObject("values") ?: JSONObject()
        for (row in p.rows) {
            // toString lets a stored number match a choice value, for example 5 → "5" → shown as
            // "5 s".
            val v = values.opt(row.id)?.toString()
            // Falls back to the raw value, then to a dash when nothing is stored.
            val shown = row.choices.firstOrNull { it.second == v }?.first ?: v ?: "—"
            card("row:${row.id}", R.drawable.ic_set_edit, row.label, shown, panelBox) { openChoices(row, v) }
        }
        // Switches visibility instead of replacing views, so home keeps its cards while the panel
        // is shown.
        homeScroll.visibility = View.GONE
        panelScroll.visibility = View.VISIBLE
        panelBox.findFocusable()?.requestFocus()
    }

    /**
     * Only the first card has an action: a VIEW intent for SupportInfo's link, with runCatching
     * swallowing any failure to start it. The other cards only display their value.
     */
    private fun fillSupport() {
        val s = SupportInfo
        card("sup:wa", R.drawable.ic_sup_chat, "WhatsApp", s.WHATSAPP_TEXT, panelBox) {
            runCatching { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.whatsappUrl))) }
        }
        for ((icon, t, v) in listOf(Triple(R.drawable.ic_sup_send, "Telegram", s.TELEGRAM), Triple(R.drawable.ic_sup_mail, "E-mail", s.EMAIL),
            Triple(R.drawable.ic_sup_phone, "Telefone", s.PHONE_TEXT), Triple(R.drawable.ic_set_link, "Discord", s.DISCORD)))
            card("sup:$t", icon, t, v, panelBox) {}
        panelBox.addView(tv.text("Horário de atendimento", 28, tv.accent, true).apply { setPadding(0, px(30), 0, px(10)) })
        for ((d, h) in s.HOURS) panelBox.addView(tv.text("$d: $h", 25, Color.WHITE))
        panelBox.addView(tv.text(s.HOURS_NOTE, 22, tv.muted).apply { setPadding(0, px(12), 0, 0) })
    }

    private fun openChoices(row: PRow, current: String?) {
        val m = Modal(row.label, "")
        for ((label, value) in row.choices) {
            // The current choice gets a check mark and the primary color; its action gets
            // row.numeric and the choice value.
            val b = btn(if (value == current) "✓  $label" else label, value == current, panelRowChoiceAction(row, row.numeric, value))
            m.body.addView(b, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8) })
            if (value == current) b.requestFocus()
        }
        // If no choice matches the current value, focus goes to the first choice.
        if (m.body.findFocus() == null) m.body.getChildAt(0).requestFocus()
    }

    private fun closePanel() {
        openPanelView = null
        panelScroll.visibility = View.GONE
        homeScroll.visibility = View.VISIBLE
        (panelOpener?.let { home.findViewWithTag<View>(it) } ?: home.findFocusable())?.requestFocus()
    }

    /**
     * Writes the value locally first, so the reopened panel shows it without waiting for the page;
     * settings:set gets no reply.
     */
    fun put(id: String, value: Any) {
        val values = state.optJSONObject("values") ?: JSONObject().also { state.put("values", it) }
        values.put(id, value)
        tv.emit(JSONObject().put("type", "settings:set").put("key", id).put("value", value))
        // Reopening rebuilds the row cards, so focus is put back on the edited row.
        openPanelView?.let { p -> openPanel(p); panelBox.findViewWithTag<View>("row:$id")?.requestFocus() }
    }

    // ── modals ─────────────────

    fun closeModal() {
        // Does nothing when no modal is open.
        val m = modals.removeLastOrNull() ?: return
        tv.view.removeView(m.layer)
        // Se fill() refez os cartões com a janela aberta, o foco volta ao cartão de mesmo id.
        val op = m.opener?.let { if (it.isAttachedToWindow) it else (it.tag as? String)?.let { t -> view.findViewWithTag<View>(t) } }
        // If there is no opener to return to, focus follows refocus's order.
        if (op != null) op.requestFocus() else refocus()
    }

    /**
     * Closes modals newest first, then the panel, leaving home visible.
     */
    fun closeAll() {
        while (modals.isNotEmpty()) closeModal()
        if (openPanelView != null) closePanel()
    }

    /**
     * Each button closes this dialog before running its action, so an action that opens another
     * modal does not have it closed right away.
     */
    fun askConfirm(title: String, message: String, ok: String, danger: Boolean, onOk: () -> Unit, onCancel: () -> Unit = confirmCancelNoOp) {
        val m = Modal(title, message)
        val cancel = m.button("Cancelar", false) { closeModal(); onCancel() }
        val okBtn = m.button(ok, true) { closeModal(); onOk() }
        // Destructive dialogs get a red OK and start with focus on Cancel.
        if (danger) okBtn.setTextColor(Color.parseColor("#FF6B6B"))
        ConfirmKeyHandler(cancel, null, okBtn)
        ConfirmKeyHandler(okBtn, cancel, null)
        (if (danger) cancel else okBtn).requestFocus()
    }

    // ── parental ─────────────────

    fun hasParental(): Boolean = state.optBoolean("parental")

    /**
     * A missing key gives an empty set; duplicate ids collapse into one.
     */
    private fun ids(key: String): Set<String> {
        val arr = state.optJSONArray(key) ?: return emptySet()
        return (0 until arr.length()).map { arr.optString(it) }.toSet()
    }

    fun askPassword(purpose: String, onOk: () -> Unit) {
        // Chooses the wording of the gate prompt; any other purpose reads as hiding categories.
        val what = when (purpose) { "pwd" -> "alterar a senha"; "kids" -> "escolher as categorias infantis"; "block" -> "bloquear categorias"; else -> "ocultar categorias" }
        tv.gate.ask("Senha parental", "Digite a senha parental para $what.", onOk)
    }

    /**
     * after runs only once the page confirms the password was saved.
     */
    fun openSetPassword(after: (() -> Unit)?) {
        val m = Modal(if (hasParental()) "Alterar senha parental" else "Definir senha parental",
            "A senha protege as categorias bloqueadas e as escolhas do controle parental.")
        val pw = field(m, "Nova senha", "", true)
        val again = field(m, "Repita a senha", "", true)
        m.button("Cancelar", false) { closeModal() }
        // Valid only when the first field is not empty and both fields match.
        formValid = { pw.text.isNotEmpty() && pw.text.toString() == again.text.toString() }
        formSave = m.button("Salvar", true) {
            // The click is checked too, because a dimmed button can still be clicked.
            if (!formValid()) return@button
            // On failure the modal stays open and a toast shows the page's message, or a default
            // one.
            ask(JSONObject().put("type", "settings:setparental").put("password", pw.text.toString()), "setparental") { ok, msg ->
                if (!ok) return@ask Toast.makeText(a, msg.ifEmpty { "Não foi possível salvar a senha." }, Toast.LENGTH_LONG).show()
                closeModal()
                Toast.makeText(a, "Senha parental salva.", Toast.LENGTH_LONG).show()
                (after ?: passwordAfterNoOp)()
            }
        }
        // Save starts dimmed, since both fields begin empty.
        refreshForm()
        pw.requestFocus()
    }

    fun openHide(kind: String) {
        // Unknown kinds fall back to the hidden list.
        val key = kinds[kind] ?: "hidden"
        val title = when (kind) { "k" -> "Categorias infantis"; "b" -> "Bloquear categorias"; else -> "Ocultar categorias" }
        val text = when (kind) {
            "k" -> "Marque as categorias que aparecem no perfil infantil."
            "b" -> "As categorias marcadas pedem a senha parental para abrir."
            else -> "As categorias marcadas deixam de aparecer na TV ao vivo."
        }
        val m = Modal(title, text)
        // Toggles edit a copy, so Cancel leaves state unchanged.
        val chosen = ids(key).toMutableSet()
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // The list is capped at 460 units tall and scrolls inside the modal.
        m.body.addView(ScrollView(a).apply { addView(list) }, LinearLayout.LayoutParams(-1, px(460)))
        val cats = state.optJSONArray("categories") ?: JSONArray()
        for (i in 0 until cats.length()) {
            val id = cats.getJSONObject(i).optString("id")
            val name = cats.getJSONObject(i).optString("name")
            // lateinit because the click lambda refers to the mark before card has returned it.
            lateinit var mark: ImageView
            mark = (card("cat:$id", 0, name, "", list) {
                // remove returns false when the id was absent, and in that case the id is added.
                if (!chosen.remove(id)) chosen.add(id)
                check(mark, id in chosen)
            } as LinearLayout).getChildAt(0) as ImageView
            check(mark, id in chosen)
        }
        m.button("Cancelar", false) { closeModal() }
        // Closes the modal, updates the local list, notifies the page and redraws home so the
        // count changes, without waiting for a reply.
        m.button("Salvar", true) {
            closeModal()
            state.put(key, JSONArray(chosen.toList()))
            tv.emit(JSONObject().put("type", "settings:categories").put("kind", key).put("ids", JSONArray(chosen.toList())))
            fill()
        }
        (list.findFocusable() ?: m.buttons.getChildAt(0)).requestFocus()
    }

    /**
     * Checked: check icon and no border. Unchecked: no image, with a white rounded outline.
     */
    private fun check(iv: ImageView, on: Boolean) {
        iv.setImageResource(if (on) R.drawable.ic_btn_check_box_on else 0)
        iv.background = if (on) null else GradientDrawable().apply { cornerRadius = px(6).toFloat(); setStroke(px(3), Color.WHITE) }
    }

    // ── playlists ─────────────────

    private fun openOptions(pl: JSONObject) {
        val m = Modal(pl.optString("name"), pl.optString("url"))
        // Whether the playlist has a PIN; this sets the third option's label and whether the
        // current PIN is asked for first.
        val checkPin = pl.optBoolean("pin")
        val items = listOf<Pair<String, () -> Unit>>(
            "Editar" to openOptionsEditAction(checkPin, pl),
            "Remover" to openOptionsConfirmAction(checkPin, pl),
            (if (checkPin) "Alterar PIN" else "Definir PIN") to {
                if (checkPin) askPlaylistPin(pl) { p -> askNewPin(pl, p) } else askNewPin(pl, null)
            })
        // Each option closes this menu before running, so the next dialog does not open over it.
        for ((label, go) in items) m.body.addView(btn(label, false) { closeModal(); go() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8) })
        m.body.getChildAt(0).requestFocus()
    }

    /**
     * Failure only shows a toast and leaves the dialogs open for another try. Success closes every
     * modal, shows any message and then calls after.
     */
    private fun plOp(o: JSONObject, after: (String) -> Unit = playlistAfterIgnore) =
        ask(o.put("type", "settings:playlist"), "playlist") { ok, msg ->
            if (!ok) return@ask Toast.makeText(a, msg.ifEmpty { "Não foi possível salvar." }, Toast.LENGTH_LONG).show()
            while (modals.isNotEmpty()) closeModal()
            if (msg.isNotEmpty()) Toast.makeText(a, msg, Toast.LENGTH_LONG).show()
            after(msg)
        }

    fun askPlaylistPin(options: JSONObject, onPin: (String) -> Unit) {
        val pm = PinModal("PIN da lista", "Digite o PIN de \"${options.optString("name")}\".", "Confirmar")
        // busy dims OK during the check. On a wrong PIN, fail re-enables entry; on success the PIN
        // is passed to onPin.
        pm.onOk = { p ->
            pm.busy = true; pm.refresh()
            pm.status.setTextColor(tv.muted); pm.status.text = "Verificando..."
            ask(JSONObject().put("type", "settings:playlist").put("op", "check").put("id", options.optString("id")).put("pin", p), "pin") { ok, msg ->
                if (ok) { closeModal(); onPin(p) } else pm.fail(msg.ifEmpty { "PIN incorreto." })
            }
        }
    }

    /**
     * old is the verified current PIN, or null when the playlist has none; null is sent as an
     * empty string.
     */
    private fun askNewPin(pl: JSONObject, old: String?) {
        val desc = "Escolha um PIN de 4 dígitos para \"${pl.optString("name")}\"."
        val pm = PinModal("Novo PIN", desc, "Continuar")
        // pinModalAskNewHandler runs the two-step entry. When it finishes, plOp saves the new PIN,
        // and askNewRestart is its way back to the first step.
        pm.onOk = pinModalAskNewHandler(pm, "Salvar", { p ->
            plOp(JSONObject().put("op", "pin").put("id", pl.optString("id")).put("pin", old ?: "").put("newPin", p))
        }, desc, ::askNewRestart)
    }

    /**
     * Back to step one: forget the first PIN, restore the description and label, then show err and
     * empty the entry.
     */
    private fun askNewRestart(m: PinModal, desc: String, err: String) {
        m.first = ""; m.step = 1
        m.m.desc.text = desc
        m.setOkLabel("Continuar")
        m.fail(err)
    }

    /**
     * Each field is the state key, the hint and whether it is required; only the EPG may be left
     * blank.
     */
    private val formFields = listOf(Triple("name", "Nome", true), Triple("url", "Endereço da lista (URL)", true), Triple("epg", "Guia de programação (EPG), opcional", false))

    fun openForm(options: JSONObject, pin: String? = null) {
        val m = Modal("Editar lista", "Altere os dados da lista e salve.")
        val fields = formFields.map { (k, label, _) -> k to field(m, label, options.optString(k), false) }
        m.button("Cancelar", false) { closeModal() }
        // Valid when every required field has non-blank text; zip pairs each field with its
        // definition.
        formValid = { fields.zip(formFields).all { (f, d) -> !d.third || f.second.text.isNotBlank() } }
        formSave = m.button("Salvar", true) {
            if (!formValid()) return@button
            val pl = JSONObject().put("id", options.optString("id"))
            // Values are trimmed before they are sent.
            for ((k, f) in fields) pl.put(k, f.text.toString().trim())
            // pin is the verified PIN when there is one, otherwise an empty string.
            plOp(JSONObject().put("op", "save").put("playlist", pl).put("pin", pin ?: ""))
        }
        refreshForm()
        fields.first().second.requestFocus()
    }

    fun refreshForm() { formSave?.alpha = if (formValid()) 1f else 0.45f }

    /**
     * Text field added to the modal body; the watcher calls editFieldRefreshAction on each change.
     */
    private fun field(m: Modal, hint: String, value: String, password: Boolean): EditText = EditText(a).apply {
        this.hint = hint
        setText(value)
        setHintTextColor(Color.parseColor("#6B7388")); setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.sp(27))
        isSingleLine = true
        // Non-password fields use the URI keyboard variant.
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        setPadding(px(22), px(16), px(22), px(16))
        background = tv.ringBg(14)
        addTextChangedListener(editFieldTextWatcher(editFieldRefreshAction))
        // Cima e baixo vão logo à linha anterior/seguinte da janela; esquerda e direita movem o cursor.
        setOnKeyListener { v, k, e ->
            val dir = when (k) { KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP; KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN; else -> return@setOnKeyListener false }
            // Both press and release are consumed, but only the press moves focus, through the
            // modal's step.
            if (e.action == KeyEvent.ACTION_DOWN) m.step(v, dir).requestFocus()
            true
        }
        m.body.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10) })
    }

    /**
     * Confirms removal in a danger dialog, then sends the remove op with the pin, or an empty
     * string when there is none.
     */
    fun openConfirm(options: JSONObject, pin: String? = null) =
        askConfirm("Remover lista", "Remover \"${options.optString("name")}\" deste aparelho?", "Remover", true, {
            plOp(JSONObject().put("op", "remove").put("id", options.optString("id")).put("pin", pin ?: ""))
        })

    /** Passo de foco no modal de PIN aberto: linhas do teclado e, abaixo, Cancelar/OK. */
    fun mMove(v: View, dr: Int, dc: Int) {
        // Does nothing unless the top modal is a PIN modal and v is in its grid.
        val grid = modals.lastOrNull()?.pin?.grid ?: return
        val r = grid.indexOfFirst { v in it }.takeIf { it >= 0 } ?: return
        val c = grid[r].indexOf(v)
        // The row is clamped, so a vertical move past the first or last row stays in place.
        val nr = (r + dr).coerceIn(0, grid.size - 1)
        // When the rows differ in length, the column is scaled. Example: from column 2 of a 3-key
        // row down to [Cancel, OK], 2*2/3 = 1 gives OK; from column 1, 1*2/3 = 0 gives Cancel.
        val nc = if (nr == r) (c + dc).coerceIn(0, grid[r].size - 1)
            else if (grid[nr].size == grid[r].size) c else (c * grid[nr].size / grid[r].size).coerceIn(0, grid[nr].size - 1)
        grid[nr][nc].requestFocus()
    }
}
