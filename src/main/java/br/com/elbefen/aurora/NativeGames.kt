/*
 * Builds the football section. A side menu lists five days, from yesterday to three days ahead,
 * followed by each league found in loaded games. The content area shows the day's game cards, a
 * league pane with bracket and standings, or a match detail with tabs. fetch runs OkHttp calls
 * asynchronously and delivers parsed JSON on the UI thread, filling days, failed, leagues, cups
 * and tables; visible views are refreshed when data for what is on screen arrives. enter runs
 * build once before pick, the list and the focus helpers use the lateinit views. lastFocus lets
 * refocus and handleBack return to the last item.
 */
package br.com.elbefen.aurora

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import coil.load
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/** Seção de jogos (futebol): jogos por dia, detalhe com abas, copas e tabelas, onde assistir e alertas de gol. */
class NativeGames(val tv: NativeTv) {
    val a: Activity get() = tv.activity
    private fun px(v: Number) = tv.px(v)
    /**
     * The 15 s limit covers the whole call. release cancels every queued and running call on this
     * client.
     */
    private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    /**
     * Lazy, so the watcher is created on the first preload, enter or alert toggle.
     */
    private val goals by lazy { GoalWatcher(tv) }

    // Dados: jogos por dia (deslocamento a partir de hoje), ligas vistas, copas e tabelas por liga.
    private val days = HashMap<Int, List<Match>>()
    /**
     * Day offsets whose last load had no games array; a later successful load removes the offset.
     */
    private val failed = HashSet<Int>()
    /**
     * Maps league code to display name. Insertion order keeps the side-menu order in the order
     * leagues first appear in loaded days.
     */
    private val leagues = LinkedHashMap<String, String>()
    /**
     * A null value (failed fetch or parseCup returning null) is treated like a missing key by
     * updateBracket.
     */
    private val cups = HashMap<String, CupUi?>()
    private val tables = HashMap<String, List<StandSection>>()

    /** Lista de jogos do dia: linhas reaproveitadas por posição. */
    lateinit var gameList: LinearLayout
    /**
     * `::sideVl.isInitialized` serves throughout as the "build has run" test.
     */
    lateinit var sideVl: NativeTv.VList
    /**
     * -1 until the first pick; enter uses it to select today on first entry.
     */
    var sideIdx = -1
    val view: FrameLayout by lazy { FrameLayout(a) }

    /**
     * Side index i maps to day offset -1 + i, so index 1 is today.
     */
    private val dayOffs = -1..3
    private var dayOff = 0
    private val side by lazy { LinearLayout(a).apply { orientation = LinearLayout.VERTICAL } }
    private val content by lazy { FrameLayout(a) }
    private lateinit var listPane: LinearLayout
    private lateinit var dayTitle: TextView
    private lateinit var emptyText: TextView
    /**
     * The current day's matches in display order; the index in cards matches the index here.
     */
    private var shown: List<Match> = emptyList()
    /**
     * Card views reused by position: the list only grows, and extra cards are hidden.
     */
    private val cards = ArrayList<Card>()
    /**
     * Index of the last focused card, used by focusCard when leaving the detail.
     */
    private var listIdx = 0
    private var lastFocus: View? = null
    private var detail: View? = null
    private var detailMatch: Match? = null
    private var alertBtn: TextView? = null
    /**
     * Null while a day is shown, else the selected league code. Async callbacks compare against it
     * so they redraw only the league on screen.
     */
    private var league: String? = null
    private var leaguePane: View? = null
    private var bracketBox: LinearLayout? = null
    private var tablesBox: LinearLayout? = null
    private var bracket: BracketUi? = null
    /**
     * Signature of the bracket columns last drawn; cleared in pick so a reopened league draws
     * again.
     */
    private var bracketSig = ""

    /** Na abertura do app: jogos de hoje e, com as ligas deles, as copas; [done] uma vez, na UI, mesmo com falha.
     *  Os alertas de gol já marcados voltam a ser acompanhados. */
    fun preload(done: () -> Unit) {
        // Goal alerts marked earlier are tracked again from app start.
        goals.ensureRunning()
        // finish is handed to both the day callback and the cup callback below.
        val finish = PreloadFinish(AtomicInteger(2), this, done)
        // Cups are fetched only after day 0 arrives, because fetchLeagues uses the league codes
        // collected from loaded matches.
        loadDay(0) { PreloadDayDone(finish)(); prefetchCups(PreloadCupsDone(finish)) }
    }

    /**
     * Each cup reply replaces the stored cup, and the bracket is redrawn if that league is on
     * screen.
     */
    fun prefetchCups(done: () -> Unit = PrefetchCupsNoOp) = fetchLeagues("cups", done) { l, o ->
        cups[l] = o?.let(::parseCup)
        if (league == l) updateBracket()
    }

    /**
     * Rebuilds the tables box only for the visible league. NoCup is passed as cupOf here, while
     * the detail tab passes cups::get.
     */
    fun prefetchStandings(done: () -> Unit = PrefetchStandingsNoOp) = fetchLeagues("standings", done) { l, o ->
        tables[l] = parseSections(o?.optJSONArray("sections"))
        if (league == l) tablesBox?.let { it.removeAllViews(); standingsBox(it, tables[l].orEmpty(), l, NoCup) }
    }

    /**
     * The first call builds the views and selects today (index -dayOffs.first = 1). Later calls
     * reload the current day when a day is shown. Cups and standings are prefetched on every
     * entry.
     */
    fun enter() {
        if (!::sideVl.isInitialized) build()
        goals.ensureRunning()
        if (sideIdx < 0) pick(-dayOffs.first) else if (league == null) loadDay(dayOff)
        prefetchCups(); prefetchStandings()
        refocus()
    }

    fun refocus() {
        if (!::sideVl.isInitialized) return
        val v = lastFocus
        // Falls back to the side menu when the remembered view is gone or hidden.
        if (v != null && v.isShown) v.requestFocus() else toSide()
    }

    /** Voltar: detalhe → lista; conteúdo → menu lateral; no menu lateral a TV decide. */
    fun handleBack(): Boolean {
        // Before build there is nothing to close, so the TV handles back.
        if (!::sideVl.isInitialized) return false
        if (detail != null) { closeDetail(); focusCard(); return true }
        // When the side menu already has focus, false lets the caller decide.
        if (!sideVl.view.hasFocus()) { toSide(); return true }
        return false
    }

    fun release() { http.dispatcher.cancelAll() }

    // ---------- dados ----------

    private fun fetch(path: String, done: (JSONObject?) -> Unit) {
        // Both outcomes go through back, so done always runs on the UI thread, with null on
        // failure.
        http.newCall(Request.Builder().url(GAMES_SITE + path).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = back(null)
            // use closes the response. A non-2xx reply, a missing body or bad JSON all give null.
            override fun onResponse(call: Call, response: Response) = back(response.use { r ->
                runCatching { if (r.isSuccessful) JSONObject(r.body!!.string()) else null }.getOrNull() })
            fun back(o: JSONObject?) = a.runOnUiThread { done(o) }
        })
    }

    /**
     * Form encoding for league codes and match ids in paths, so a space becomes "+".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * LocalDate.toString gives the yyyy-MM-dd form used in the games query.
     */
    private fun date(off: Int) = LocalDate.now().plusDays(off.toLong())

    private fun loadDay(off: Int, done: () -> Unit = BuildNoOp) = fetch("/api/games?date=${date(off)}") { o ->
        val arr = o?.optJSONArray("games")
        // On failure the offset is marked failed but any earlier list for that day is kept.
        if (arr == null) failed += off else {
            failed -= off
            // A match that fails to parse is dropped alone, not the whole day.
            days[off] = (0 until arr.length()).mapNotNull { runCatching { parseMatch(arr.getJSONObject(it)) }.getOrNull() }
            // put returns null only for a new league code; that adds a side-menu row, so the menu
            // is refreshed. A known code just updates its name.
            for (m in days[off].orEmpty()) if (leagues.put(m.leagueCode, m.league) == null && ::sideVl.isInitialized) sideVl.refresh()
        }
        // The list is redrawn only when this day is on screen and no league is open.
        if (::sideVl.isInitialized && off == dayOff && league == null) updateBrowseList()
        done()
    }

    /**
     * Works on a snapshot of the league codes, so leagues added meanwhile wait for the next call.
     * With no leagues, done runs at once.
     */
    private fun fetchLeagues(kind: String, done: () -> Unit, each: (String, JSONObject?) -> Unit) {
        val ls = leagues.keys.toList()
        if (ls.isEmpty()) return done()
        var left = ls.size
        // Callbacks all run on the UI thread, so the plain counter is enough; done runs once,
        // after the last reply, failed ones included.
        for (l in ls) fetch("/api/$kind/${enc(l)}") { o -> each(l, o); if (--left == 0) done() }
    }

    /** Ao vivo primeiro, depois os demais, cada grupo pela hora de início. */
    private fun updateBrowseList() {
        val all = days[dayOff].orEmpty()
        // Live games come first, then the rest, each group ordered by its own comparator.
        shown = all.filter { it.state == "live" }.sortedWith(LiveByStart()) +
            all.filter { it.state != "live" }.sortedWith(OthersByStart())
        bindCards()
        // Failure wins over "no games". When earlier data exists the message is set but stays
        // hidden, because shown is not empty.
        emptyText.text = when {
            dayOff in failed -> "Não foi possível carregar os jogos."
            dayOff in days -> "Nenhum jogo neste dia."
            else -> "Carregando jogos…"
        }
        emptyText.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Returns when the league has no cup or bracket. It also skips when the columns are empty or
     * unchanged, compared through their text signature.
     */
    private fun updateBracket() {
        val (cols, third) = cups[league]?.bracket() ?: return
        val sig = cols.joinToString("", transform = BracketColSignature)
        if (sig == bracketSig || cols.isEmpty()) return
        bracketSig = sig
        // The bracket view is created once per league pane with this class's backgrounds and
        // toSide. When the league has no tables, tablesBox is cleared, which removes the
        // unavailable message standingsBox added while no bracket existed.
        val b = bracket ?: BracketUi(tv, ::selBg, ::idleBg, BuildNoOp, ::toSide).also {
            bracket = it; bracketBox?.addView(it.viewport, LinearLayout.LayoutParams(-1, px(620)))
            if (tables[league].isNullOrEmpty()) tablesBox?.removeAllViews()
        }
        b.show(cols, third, 0)
    }

    /** Canais da lista do usuário para o jogo: os anunciados (ou os padrão da liga) e os que o guia confirma. */
    private fun channelsForGame(m: Match): List<TvChannel> {
        // Uses the announced channels, or the league defaults when none are announced, matched
        // against the user's list.
        val list = tv.channels
        val found = GameChannels.resolve(m.channels.ifEmpty { GameChannels.leagueDefaults(m.leagueCode) }, list)
        // A brand is the channel key minus trailing digits, so "abc2" and "abc" count as one brand
        // and are not offered twice.
        val brands = found.map(ChannelBrand).toSet()
        val cands = GameChannels.epgCandidates(list, m.leagueCode).filter { ChannelBrand(it) !in brands }
        // Asks the guide to load the other candidates; confirmByGuide then keeps those whose guide
        // matches the two teams around the start time.
        cands.forEach { tv.epg.want(it.id) }
        return found + GameChannels.confirmByGuide(m.home.name, m.away.name, m.start, cands, tv.epg::all)
    }

    /**
     * All cards are rebound to refresh bells and backgrounds. The detail button changes only if
     * the detail shows this same match object.
     */
    private fun toggleAlert(m: Match) {
        goals.toggle(m)
        bindCards()
        if (detailMatch === m) alertBtn?.text = alertText(m)
    }

    private fun alertText(m: Match) = if (goals.isOn(m.id)) "Alerta de gol: ligado" else "Alerta de gol: desligado"

    // ---------- vistas ----------

    private fun selBg(): Drawable = box(GamesTheme.CARD_MINE, tv.accent)
    private fun idleBg(): Drawable = box(GamesTheme.CARD, 0)
    /**
     * A stroke of 0 means no border.
     */
    private fun box(color: Int, stroke: Int, r: Int = 14) = GradientDrawable().apply {
        setColor(color); cornerRadius = px(r).toFloat(); if (stroke != 0) setStroke(px(3), stroke)
    }
    /**
     * Focused first, because StateListDrawable picks the first match and the empty state set
     * matches everything.
     */
    private fun bg(color: Int) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), box(color, tv.accent))
        addState(intArrayOf(), box(color, 0))
    }

    /** Item focável: OK → [ok]; foco → [focus] com o índice; ←/→ consomem a tecla quando [left]/[right] existem;
     *  ↑ segue [up]; Menu → [menu]. */
    private fun <V : View> V.item(i: Int, ok: () -> Unit, focus: (Int) -> Unit, left: (() -> Unit)? = null,
                                  right: (() -> Unit)? = null, menu: () -> Unit, up: () -> Boolean = ItemUpNotConsumed): V {
        isFocusable = true; isFocusableInTouchMode = true
        setOnClickListener { ok() }
        // Every focus gain is remembered, so refocus can come back here after a pane change.
        setOnFocusChangeListener { v, f -> if (f) { lastFocus = v; focus(i) } }
        setOnKeyListener { _, k, e ->
            e.action == KeyEvent.ACTION_DOWN && when (k) {
                // With a handler, invoke returns Unit, so the key is consumed. Without one, null
                // gives false and the default focus search moves focus.
                KeyEvent.KEYCODE_DPAD_LEFT -> left?.invoke() != null
                KeyEvent.KEYCODE_DPAD_RIGHT -> right?.invoke() != null
                // up decides itself whether the key is consumed; the default never consumes it.
                KeyEvent.KEYCODE_DPAD_UP -> up()
                KeyEvent.KEYCODE_MENU -> { menu(); true }
                // Only key-down events are handled; Menu and OK are always consumed.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { ok(); true }
                else -> false
            }
        }
        return this
    }

    private fun label(s: String, size: Int = 22, color: Int = Color.WHITE, bold: Boolean = false) = tv.text(s, size, color, bold)
    private fun button(s: String) = label(s, 22).apply {
        setPadding(px(22), px(12), px(22), px(12)); background = bg(GamesTheme.CARD)
    }
    /**
     * The margin goes to the right and bottom only.
     */
    private fun lp(w: Int, h: Int, weight: Float = 0f, margin: Int = 0) = LinearLayout.LayoutParams(w, h, weight).apply {
        rightMargin = margin; bottomMargin = margin
    }

    private fun build() {
        // A side selection below the day count is a day row.
        val isDay = { sideVl.sel < dayOffs.count() }
        // The row count is recomputed from leagues on every refresh. Right from a day focuses the
        // game list; from a league it focuses the bracket, if there is one.
        sideVl = NativeTv.VList(tv, { dayOffs.count() + leagues.size }, ::bindSide, ::pick,
            onSelect = { i -> lastFocus = sideVl.view.findFocus(); (if (isDay()) DaySelectNoOp else LeagueSelectNoOp)(i) },
            onLeft = { if (isDay()) DayLeftNoOp() else LeagueLeftNoOp() },
            onRight = { if (isDay()) FocusGameList(this)() else bracket?.focus() },
            onKey = { k -> if (k == KeyEvent.KEYCODE_MENU) (if (isDay()) dayMenuNoOp else leagueMenuNoOp)(); k == KeyEvent.KEYCODE_MENU })
        // Added first so the backdrop sits behind the row.
        if (GamesTheme.STADIUM_BACKGROUND) view.addView(GamesTheme.backdrop(a), FrameLayout.LayoutParams(-1, -1))
        val row = LinearLayout(a)
        side.setPadding(px(32), px(40), px(16), px(24))
        side.addView(label("Jogos", 36, Color.WHITE, true), lp(-1, -2, margin = px(16)))
        side.addView(sideVl.view, lp(-1, 0, 1f))
        sideVl.refresh()
        row.addView(side, lp(px(340), -1))
        row.addView(content, lp(0, -1, 1f))
        content.setPadding(px(16), px(40), px(40), px(24))
        view.addView(row, FrameLayout.LayoutParams(-1, -1))
        // buildGrid must run before any pick, since pick uses listPane and dayTitle.
        buildGrid()
    }

    /**
     * Yesterday, today and tomorrow get names; other days show a weekday abbreviation and
     * day/month in Brazilian Portuguese.
     */
    private fun dayLabel(off: Int) = when (off) {
        -1 -> "Ontem"; 0 -> "Hoje"; 1 -> "Amanhã"
        else -> date(off).format(DateTimeFormatter.ofPattern("EEE dd/MM", Locale("pt", "BR")))
    }

    /** Linha i do menu lateral: um dia; depois dos dias, uma competição, separada deles por um espaço. */
    private fun bindSide(row: LinearLayout, i: Int) {
        // For day rows the index is negative or past the end, and elementAtOrNull returns null, so
        // l is null.
        val l = leagues.entries.elementAtOrNull(i - dayOffs.count())
        // The first league row gets a top margin, which sets the leagues apart from the days.
        if (i == dayOffs.count()) (row.layoutParams as LinearLayout.LayoutParams).topMargin = px(16)
        // A league with an empty name shows its code.
        row.addView(label(if (l == null) dayLabel(dayOffs.first + i) else l.value.ifEmpty { l.key }, 22))
    }

    private fun toSide() = SelectSideItem(this)()

    private fun focusCard() {
        // Focuses the remembered card only while its index is still inside the shown list;
        // otherwise it goes to the side menu.
        if (cards.getOrNull(listIdx)?.card?.takeIf { listIdx < shown.size }?.requestFocus() != true) toSide()
    }

    private fun showPane(v: View) {
        // Hides every content child except v.
        for (i in 0 until content.childCount) content.getChildAt(i).let { it.visibility = if (it === v) View.VISIBLE else View.GONE }
    }

    private fun pick(i: Int) {
        // Any open detail and league pane are dropped, and the bracket state is reset so the next
        // league starts fresh.
        sideIdx = i; sideVl.select(i)
        if (detail != null) closeDetail()
        leaguePane?.let(content::removeView); leaguePane = null; league = null; bracket = null; bracketSig = ""
        if (i < dayOffs.count()) {
            dayOff = dayOffs.first + i
            // The three named days get " · dd/MM" appended; the other labels already carry the
            // date.
            dayTitle.text = dayLabel(dayOff) + if (dayOff in -1..1) date(dayOff).format(DateTimeFormatter.ofPattern(" · dd/MM")) else ""
            // The cached list is shown at once, then the day is fetched again.
            showPane(listPane); updateBrowseList(); loadDay(dayOff)
        } else showLeague(leagues.keys.elementAt(i - dayOffs.count()))
    }

    // ---------- lista de jogos ----------

    private fun buildGrid() {
        listPane = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        dayTitle = label("", 30, Color.WHITE, true)
        emptyText = label("", 24, tv.muted).apply { setPadding(0, px(40), 0, 0) }
        gameList = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        listPane.addView(dayTitle, lp(-1, -2, margin = px(16)))
        listPane.addView(emptyText)
        // Only the game list scrolls; title and message stay fixed.
        listPane.addView(ScrollView(a).apply { addView(gameList) }, lp(-1, 0, 1f))
        content.addView(listPane)
    }

    private fun logo(iv: ImageView, url: String?) {
        // The tag holds the URL of the logo in the view. A null URL clears both image and tag.
        if (url == null) { iv.setImageDrawable(null); iv.setTag(R.id.tag_logo_url, null); return }
        // Skips reloading when a rebind brings the same URL.
        if (iv.getTag(R.id.tag_logo_url) == url) return
        // The tag is cleared before the request; LoadOnceListener gets the view and URL for when
        // the load finishes.
        iv.setTag(R.id.tag_logo_url, null)
        iv.load(url) { crossfade(false); listener(LoadOnceListener(iv, url)) }
    }

    /**
     * "Intervalo" overrides the live minute. Scheduled games show the local start time as HH:mm.
     */
    private fun clockText(m: Match) = when {
        m.state == "live" && m.label == "Intervalo" -> "Intervalo"
        m.state == "live" -> "${minuteOf(m.clock)}'"
        m.state == "finished" -> "Encerrado"
        else -> Instant.ofEpochMilli(m.start).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
    }
    /**
     * Games that are not live show the round, or nothing.
     */
    private fun halfText(m: Match) = if (m.state != "live") m.round.orEmpty()
        else when (m.period) { 1 -> "1º tempo"; 2 -> "2º tempo"; else -> m.label }

    /** Um jogo: estado (minuto, tempo e barra dos tempos), times com escudos, placar, liga; e o sino do alerta. */
    private fun bindCards() {
        // Cards are added until there is one per match; visible ones are rebound by position and
        // surplus ones hidden.
        while (cards.size < shown.size) cards += Card().also { gameList.addView(it.row) }
        cards.forEachIndexed { i, c ->
            c.row.visibility = if (i < shown.size) View.VISIBLE else View.GONE
            if (i < shown.size) c.bind(shown[i], i)
        }
    }

    private inner class Card {
        val row = LinearLayout(a)
        val card = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(px(20), px(14), px(20), px(14)) }
        val dot = PingDot(a, px(6).toFloat()).apply { color = STAT_AWAY }
        val clock = label("", 24, Color.WHITE, true)
        val half = label("", 18, tv.muted)
        val bar = HalvesBar(a)
        val hLogo = ImageView(a); val aLogo = ImageView(a)
        val hName = label("", 24); val aName = label("", 24).apply { gravity = Gravity.END }
        val score = label("", 28, Color.WHITE, true).apply { gravity = Gravity.CENTER }
        val leagueName = label("", 18, tv.muted)
        val bell = ImageView(a).apply { setImageResource(R.drawable.ic_nav_bell); setPadding(px(14), px(14), px(14), px(14)) }

        init {
            val status = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            status.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(dot, lp(px(22), px(22), margin = px(6))); addView(clock)
            })
            status.addView(half); status.addView(bar, lp(px(140), px(8)).apply { topMargin = px(6) })
            card.addView(status, lp(px(190), -2))
            card.addView(hLogo, lp(px(48), px(48), margin = px(12)))
            card.addView(hName, lp(0, -2, 1f))
            card.addView(score, lp(px(150), -2))
            card.addView(aName, lp(0, -2, 1f, px(12)))
            card.addView(aLogo, lp(px(48), px(48), margin = px(16)))
            card.addView(leagueName, lp(px(220), -2))
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(0, 0, 0, px(12))
            row.addView(card, lp(0, -2, 1f, px(10)))
            row.addView(bell, lp(px(68), px(68)))
        }

        /**
         * The background shows alert on first, then live, then normal.
         */
        fun bind(m: Match, pos: Int) {
            val live = m.state == "live"
            card.background = bg(when { goals.isOn(m.id) -> GamesTheme.CARD_MINE; live -> GamesTheme.CARD_GREEN; else -> GamesTheme.CARD })
            dot.visibility = if (live) View.VISIBLE else View.GONE; dot.ping = live
            clock.text = clockText(m); half.text = halfText(m)
            // The live clock color follows the minute over 90; for example, minute 45 picks the
            // color at 0.5.
            clock.setTextColor(if (live) HalvesBar.colorAt(minuteOf(m.clock) / 90f) else Color.WHITE)
            val (f, s) = progressOf(m)
            // INVISIBLE keeps the bar's space so scheduled cards line up with live ones.
            bar.set(f, s, !live); bar.visibility = if (m.state == "live" || m.state == "finished") View.VISIBLE else View.INVISIBLE
            hName.text = m.home.name; aName.text = m.away.name
            // Without a score only "×" is shown.
            score.text = m.score?.let { "${it.first} × ${it.second}" } ?: "×"
            leagueName.text = m.league
            logo(hLogo, m.home.logo); logo(aLogo, m.away.logo)
            bell.background = bg(GamesTheme.CARD_SOFT)
            bell.setColorFilter(if (goals.isOn(m.id)) tv.accent else tv.muted)
            bell.contentDescription = alertText(m)
            // OK opens the detail, focus records listIdx, left goes to the side menu and Menu
            // toggles the alert. Right is null, so focus moves on to the bell.
            card.item(pos, { openDetail(m) }, { listIdx = it }, ::toSide, null, { toggleAlert(m) })
            // Right is consumed by a no-op so focus stops at the bell; left is null, so focus
            // returns to the card.
            bell.item(pos, { toggleAlert(m) }, BellFocusNoOp, null, BellRightNoOp, BellMenuNoOp)
        }
    }

    // ---------- competição: chaveamento e tabelas ----------

    private fun showLeague(l: String) {
        // Setting league first lets prefetch callbacks that arrive meanwhile redraw this pane.
        league = l
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.addView(label(leagues[l].orEmpty(), 30, Color.WHITE, true), lp(-1, -2, margin = px(16)))
        bracketBox = LinearLayout(a).also { col.addView(it, lp(-1, -2, margin = px(16))) }
        tablesBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }.also { col.addView(it, lp(-1, -2)) }
        // pick has just cleared bracket, so with no cached tables the unavailable message appears
        // until updateBracket or the standings reply replaces it.
        standingsBox(tablesBox!!, tables[l].orEmpty(), l, NoCup)
        updateBracket()
        val pane = ScrollView(a).apply { addView(col) }
        leaguePane = pane; content.addView(pane); showPane(pane)
    }

    /** Tabelas da competição e, quando [cupOf] traz a copa, o chaveamento incorporado e escalado no card; sem tabela
     *  nem chaveamento (o incorporado ou o da página da competição), o aviso de indisponível. */
    private fun standingsBox(b: LinearLayout, sections: List<StandSection>, l: String, cupOf: (String) -> CupUi?) {
        // One table per section, then the embedded bracket only when cupOf yields a cup whose
        // bracket has columns.
        for (s in sections) b.addView(StandingsUi.table(tv, s), lp(-1, -2, margin = px(14)))
        cupOf(l)?.bracket()?.takeIf { it.first.isNotEmpty() }?.let { (cols, third) ->
            b.addView(BracketUi(tv, ::selBg, ::idleBg, EmbeddedBracketUpEdgeNoOp, EmbeddedBracketLeftEdgeNoOp).embed(cols, third).apply {
                background = box(GamesTheme.AREA, 0)
            }, lp(-1, -2))
        }
        // The message appears only when nothing was added and no league-page bracket exists.
        if (b.childCount == 0 && bracket == null) UnavailableMessage(::unavailable, "Classificação indisponível para esta competição.")(b)
    }

    // ---------- detalhe ----------

    private fun closeDetail() {
        // Drops the detail pane and its references, then shows the game list again.
        detail?.let(content::removeView); detail = null; detailMatch = null; alertBtn = null
        showPane(listPane)
    }

    private fun unavailable(b: LinearLayout, msg: String) {
        b.addView(label(msg, 24, tv.muted).apply { gravity = Gravity.CENTER; setPadding(0, px(50), 0, px(50)) }, lp(-1, -2))
    }

    /**
     * Builds header, clock, halves bar, action buttons, tab bar and a scrolling body that first
     * shows "Carregando…".
     */
    private fun openDetail(m: Match) {
        val pane = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(px(28), px(20), px(28), px(20)); background = box(GamesTheme.PANEL, 0, 20) }
        pane.addView(label(listOfNotNull(m.league, m.round).joinToString(" · "), 20, tv.muted))
        pane.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label(m.home.name, 34, Color.WHITE, true).apply { gravity = Gravity.END }, lp(0, -2, 1f))
            addView(label(m.score?.let { "${it.first} × ${it.second}" } ?: "×", 44, Color.WHITE, true).apply { gravity = Gravity.CENTER }, lp(px(220), -2))
            addView(label(m.away.name, 34, Color.WHITE, true), lp(0, -2, 1f))
        }, lp(-1, -2).apply { topMargin = px(10) })
        pane.addView(label("${clockText(m)}  ${halfText(m)}", 22, if (m.state == "live") STAT_AWAY else tv.muted).apply { gravity = Gravity.CENTER }, lp(-1, -2))
        val (f, s) = progressOf(m)
        pane.addView(HalvesBar(a).apply { set(f, s, m.state != "live") }, LinearLayout.LayoutParams(px(360), px(10)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = px(8) })
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(px(8), px(16), px(8), px(16)) }
        val tabs = LinearLayout(a).apply { setPadding(px(10), px(8), px(10), px(8)); setBackgroundColor(GamesTheme.TABBAR) }
        val actions = LinearLayout(a)
        val watchBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // DetailNoOp consumes left so focus does not leave the buttons sideways.
        val watch = button("Onde assistir").item(0, { showWatch(watchBox, m) }, DetailWatchFocusNoOp, DetailNoOp, null, DetailWatchMenuNoOp)
        val alert = button(alertText(m)).item(1, { toggleAlert(m) }, DetailAlertFocusNoOp, null, null, BuildNoOp)
        actions.addView(watch, lp(-2, -2, margin = px(12))); actions.addView(alert, lp(-2, -2))
        pane.addView(actions, lp(-2, -2).apply { topMargin = px(16); bottomMargin = px(12) })
        pane.addView(watchBox, lp(-1, -2))
        pane.addView(tabs, lp(-1, -2))
        pane.addView(ScrollView(a).apply { addView(body) }, lp(-1, 0, 1f))
        body.addView(label("Carregando…", 24, tv.muted))
        // Removes any previous detail and shows the list before the new pane is added, shown and
        // recorded.
        closeDetail()
        content.addView(pane); showPane(pane)
        detail = pane; detailMatch = m; alertBtn = alert
        // Focus starts on "Onde assistir".
        watch.requestFocus()
        fetch("/api/games/${enc(m.id)}") { o ->
            if (detail !== pane) return@fetch
            // The loading text is replaced by the result.
            body.removeAllViews()
            val d = o?.optJSONObject("detail")?.let { runCatching { parseDetail(it) }.getOrNull() }
            // A missing or not-found detail shows one fixed message and no tabs.
            if (d == null || !d.found) return@fetch DetailUnavailable(::unavailable)(body)
            val h2h = d.h2h
            // Each tab pairs a name with a renderer; tabs without data render an unavailable
            // message instead.
            val list = listOf<Pair<String, (LinearLayout) -> Unit>>(
                "Lances" to if (d.incidents.isEmpty()) UnavailableMessage(::unavailable, "Nenhum lance registrado.") else { b: LinearLayout -> events(b, m, d) },
                "Escalações" to { b: LinearLayout -> lineups(b, d) },
                "Estatísticas" to if (d.stats.isEmpty()) UnavailableMessage(::unavailable, "Estatísticas indisponíveis.") else { b: LinearLayout -> stats(b, d) },
                "Classificação" to { b: LinearLayout -> standingsBox(b, d.standings, m.leagueCode, cups::get) },
                "Confronto" to if (h2h == null) UnavailableMessage(::unavailable, "Sem confrontos anteriores.") else { b: LinearLayout -> h2h(b, m, h2h) },
                "Informações" to { b: LinearLayout -> info(b, d) },
            )
            // A tab renders when it gains focus, not on OK, so moving across the bar switches the
            // body.
            list.forEachIndexed { i, (name, render) ->
                tabs.addView(button(name).apply { background = bg(Color.TRANSPARENT) }
                    .item(i, DetailNoOp, { body.removeAllViews(); render(body) }, null, null, BuildNoOp), lp(-2, -2, margin = px(8)))
            }
            // The first tab ("Lances") is drawn right away.
            list[0].second(body)
        }
    }

    /**
     * Added time shows as minute+added, for example 45 and 2 give "45+2'". Substitutions and
     * unknown types are drawn in the muted color.
     */
    private fun eventRows(m: Match, d: Detail) = d.incidents.map { i ->
        val min = if (i.added > 0) "${i.minute}+${i.added}'" else "${i.minute}'"
        val team = if (i.home) m.home.name else m.away.name
        when (i.type) {
            "goal" -> if (i.detail == "own-goal") EventRowsRow(min, "own", "Gol contra: ${i.player} · $team")
                else EventRowsRow(min, "goal", "Gol: ${i.player} · $team")
            "card" -> EventRowsRow(min, i.card, "Cartão: ${i.player} · $team")
            "sub" -> EventRowsRow(min, "sub", "Entra ${i.playerIn}, sai ${i.playerOut} · $team", true)
            "var" -> EventRowsRow(min, "var", "VAR: ${i.reason.ifEmpty { i.detail }} · $team")
            else -> EventRowsRow(min, i.type, "${i.player} · $team", true)
        }
    }

    private fun events(b: LinearLayout, m: Match, d: Detail) {
        for (r in eventRows(m, d)) b.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label(r.minute, 22, tv.muted, true), lp(px(90), -2))
            // VAR events get their own icon; other kinds go to EventIcon.
            addView(if (r.kind == "var") VarIconView(a, Color.WHITE) else EventIcon(a, r.kind, px(34)), lp(px(34), px(34)).apply { rightMargin = px(14) })
            addView(label(r.text, 22, if (r.light) tv.muted else Color.WHITE), lp(0, -2, 1f))
        }, lp(-1, -2, margin = px(10)))
    }

    private fun lineups(b: LinearLayout, d: Detail) {
        // The pitch is 1200×640 on the design grid; each team uses half of the width.
        val w = px(1200); val h = px(640)
        val pitch = PitchView(a, px(100) / 100f)
        val field = FrameLayout(a).apply { addView(pitch, FrameLayout.LayoutParams(-1, -1)) }
        val home = d.home; val away = d.away
        // Without a lineup the pitch shows a message, but the substitutes below can still be
        // listed.
        if (d.lineupStatus == "none" || home == null || away == null) pitch.emptyText = "Escalação não divulgada"
        else {
            b.addView(label("${home.formation}  ×  ${away.formation}", 24, Color.WHITE, true), lp(-1, -2, margin = px(10)))
            for ((sideOf, color, mirror) in listOf(Triple(home, HOME_C, false), Triple(away, AWAY_C, true)))
                sideOf.starters.forEachIndexed { i, p ->
                    val x = (if (p.x < 0) 0.1f + 0.8f * i / 11 else p.x) * (w / 2 - px(70))
                    // A missing y puts the player on the middle line.
                    val y = (if (p.y < 0) 0.5f else p.y) * (h - px(90))
                    field.addView(chip(p, color), FrameLayout.LayoutParams(px(110), px(90)).apply {
                        // Away players are mirrored from the right edge, minus the 110 px chip
                        // width.
                        leftMargin = (if (mirror) w - px(110) - x else x).toInt(); topMargin = y.toInt()
                    })
                }
        }
        b.addView(field, lp(w, h))
        for ((t, s) in listOf("Reservas (casa)" to home, "Reservas (fora)" to away))
            if (s != null && s.subs.isNotEmpty()) b.addView(label("$t: " + s.subs.joinToString(", ") { "${it.number} ${it.name}" }, 20, tv.muted), lp(-1, -2).apply { topMargin = px(10) })
    }

    /** Jogador no campo: foto sobre o número; sem foto, a inicial aparece no disco. */
    private fun chip(p: LineupPlayer, color: Int) = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        val disc = FrameLayout(a).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) } }
        val num = label("${p.number}", 20, Color.WHITE, true).apply { gravity = Gravity.CENTER }
        val letter = label(p.name.take(1), 14, Color.WHITE, true).apply { visibility = View.GONE }
        val photo = ImageView(a)
        disc.addView(num, FrameLayout.LayoutParams(-1, -1)); disc.addView(photo, FrameLayout.LayoutParams(-1, -1))
        disc.addView(letter, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END))
        // PlayerChipListener gets the initial and the number views for when the photo load
        // finishes.
        photo.load("$GAMES_SITE/api/players/${p.id}/photo") { crossfade(false); listener(PlayerChipListener(letter, num)) }
        addView(disc, lp(px(52), px(52)))
        // Uses the short name when present, adding " (C)" for the captain.
        addView(label(p.short.ifEmpty { p.name } + if (p.captain) " (C)" else "", 16, Color.WHITE).apply { isSingleLine = true })
    }

    /**
     * Whole values drop the decimal and others keep it: 55.0 gives "55" and 1.5 gives "1.5";
     * percent values add "%".
     */
    private fun num(x: Double, percent: Boolean) = (if (x % 1.0 == 0.0) "${x.toInt()}" else "$x") + if (percent) "%" else ""

    private fun stats(b: LinearLayout, d: Detail) {
        for (s in d.stats) {
            b.addView(LinearLayout(a).apply {
                addView(label(num(s.home, s.percent), 22, Color.WHITE, true), lp(px(120), -2))
                addView(label(s.label, 22).apply { gravity = Gravity.CENTER }, lp(0, -2, 1f))
                addView(label(num(s.away, s.percent), 22, Color.WHITE, true).apply { gravity = Gravity.END }, lp(px(120), -2))
            }, lp(-1, -2))
            b.addView(bars(listOf(s.home to STAT_HOME, s.away to STAT_AWAY)), lp(-1, px(8), margin = px(14)))
        }
    }

    /**
     * Widths are weights in proportion to the values, for example 3 and 1 give 75% and 25%. When
     * every value is 0, each part gets weight 1.
     */
    private fun bars(parts: List<Pair<Number, Int>>) = LinearLayout(a).apply {
        val all = parts.sumOf { it.first.toDouble() }
        for ((v, c) in parts) addView(View(a).apply { setBackgroundColor(c) },
            LinearLayout.LayoutParams(0, -1, if (all > 0) v.toFloat() else 1f))
    }

    private fun h2h(b: LinearLayout, m: Match, h: H2h) {
        b.addView(label("${m.home.name} ${h.homeWins} × ${h.awayWins} ${m.away.name} · ${h.draws} empates", 24, Color.WHITE, true), lp(-1, -2, margin = px(8)))
        b.addView(bars(listOf(h.homeWins to HOME_C, h.draws to StandingsUi.GRAY, h.awayWins to AWAY_C)), lp(-1, px(10), margin = px(16)))
        for (g in h.games) b.addView(label("${g.date}   ${g.home} ${g.homeScore} × ${g.awayScore} ${g.away}   ${g.competition}", 21), lp(-1, -2, margin = px(6)))
        // A team's form line appears only when it has recent results.
        for ((team, form) in listOf(m.home.name to h.homeForm, m.away.name to h.awayForm)) if (form.isNotEmpty())
            b.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(label("Forma de $team", 21, tv.muted), lp(px(360), -2))
                addView(FormDots(a, tv).apply { this.form = form.joinToString("") { it.result } }, lp(px(200), px(24)))
            }, lp(-1, -2).apply { topMargin = px(12) })
    }

    private fun info(b: LinearLayout, d: Detail) {
        // Only filled fields are listed; an attendance of 0 is left out.
        val rows = listOf("Estádio" to d.venue, "Árbitro" to d.referee, "Público" to (if (d.attendance > 0) "${d.attendance}" else ""), "Clima" to d.weather)
            .filter { it.second.isNotEmpty() }
        if (rows.isEmpty()) return UnavailableMessage(::unavailable, "Sem informações da partida.")(b)
        for ((k, v) in rows) b.addView(label("$k: $v", 22), lp(-1, -2, margin = px(8)))
    }

    /** Onde assistir: canais da lista do usuário (tocam no modo jogo); os anunciados fora da lista aparecem sem ação. */
    private fun showWatch(b: LinearLayout, m: Match) {
        // Redraws the box on each press of "Onde assistir".
        b.removeAllViews()
        val found = channelsForGame(m)
        if (m.channels.isNotEmpty()) b.addView(label("Transmissão: " + m.channels.joinToString(", ", transform = ChannelRefLabel), 22, tv.muted), lp(-1, -2, margin = px(12)))
        // The message does not stop the dimmed buttons below from being added for announced
        // channels outside the list.
        if (found.isEmpty()) unavailable(b, "Nenhum canal da sua lista transmite este jogo.")
        val row = LinearLayout(a)
        // Each playable button passes the whole found list and the chosen channel to playGame.
        found.forEachIndexed { i, ch ->
            row.addView(button(ch.name).item(i, { tv.playGame(found, ch) }, channelFocusNoOp, null, ChannelRightNoOp, ChannelMenuNoOp), lp(-2, -2, margin = px(12)))
        }
        for (ref in m.channels) if (GameChannels.resolve(listOf(ref), tv.channels).isEmpty())
            // These buttons have no action, and their index continues after the playable ones.
            row.addView(button(ChannelRefLabel(ref).toString() + " (fora da sua lista)").apply { alpha = 0.6f }
                .item(row.childCount, GameChannelNoOp, channelFocusNoOp, null, null, GameChannelNoOp), lp(-2, -2, margin = px(12)))
        b.addView(row)
        // Focus goes to the first button when there is one.
        row.getChildAt(0)?.requestFocus()
    }
}
