/*
 * Polls a remote endpoint for stored matches and shows goal and VAR cards over the activity's
 * content. toggle adds or removes a match under the "games" key in shared preferences and mirrors
 * its id in watched; ensureRunning starts a main-thread loop that runs poll every 15 seconds until
 * nothing is stored. poll drops games that started over six hours ago and starts one background
 * fetch per game that starts within ten minutes or has started. Each fetch result is handed back
 * to compare on the UI thread, which diffs it against the last score held in seen. Cards go into a
 * vertical stack at the top-end corner, with at most three at once, and each is removed after 8
 * seconds.
 */
package br.com.elbefen.aurora

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Avisos de gol ao vivo.
 *
 *  • Jogos marcados consultam o servidor a cada 15 segundos a partir de 10 minutos antes do
 *    início da partida.
 *  • Cada gol aparece como um cartão no canto superior-direito.
 *  • Gol anulado pelo VAR mostra a variante de VAR do cartão.
 *  • Jogo encerrado (ou iniciado há mais de 6 horas) sai da lista de acompanhados.
 */
class GoalWatcher(private val tv: NativeTv) {

    private val activity get() = tv.activity
    /**
     * Every read and write goes through load and save, so the stored JSON is the single list of
     * games the poll loop works from.
     */
    private val prefs = tv.activity.getSharedPreferences("goal_watch", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    private val http = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    private val seen = HashMap<String, Seen>()
    private fun px(v: Number) = tv.px(v)

    /**
     * home and away hold the last accepted score, vars counts the disallowed VAR incidents already
     * shown, and dropVar records whether a VAR card appeared in the poll that first returned a
     * lower score.
     */
    private class Seen(var home: Int, var away: Int, var vars: Int, var dropVar: Boolean = false)
    /**
     * Holds a lower score seen once, which is only accepted if the next result returns the same
     * pair.
     */
    private val pendingDrop = HashMap<String, Pair<Int, Int>>()

    private var stack: LinearLayout? = null

    /**
     * A missing or malformed stored value yields an empty object instead of throwing.
     */
    private fun load() = runCatching { JSONObject(prefs.getString("games", "{}") ?: "{}") }.getOrDefault(JSONObject())
    private fun save(j: JSONObject) = prefs.edit().putString("games", j.toString()).apply()
    /**
     * Filled once from storage at construction, so isOn answers without parsing preferences.
     */
    private val watched = HashSet<String>().apply { val keys = load().keys(); while (keys.hasNext()) add(keys.next()) }
    fun isOn(id: String) = id in watched
    fun toggle(m: Match): Boolean {
        val g = load(); val added = !g.has(m.id)
        if (added) g.put(m.id, JSONObject().put("start", m.start).put("home", m.home.name).put("away", m.away.name))
        else { g.remove(m.id); seen.remove(m.id); pendingDrop.remove(m.id) }
        save(g); if (added) watched.add(m.id) else watched.remove(m.id)
        // Clearing running and the pending callback lets ensureRunning schedule a fresh first poll
        // after 1.5 s instead of waiting out the current interval.
        if (added) { running = false; handler.removeCallbacks(pollRun); ensureRunning(1500) }
        return added
    }
    private fun forget(id: String) {
        val g = load(); if (g.has(id)) { g.remove(id); save(g) }
        watched.remove(id); seen.remove(id); pendingDrop.remove(id)
    }

    private var running = false
    fun ensureRunning(firstDelay: Long = 3000) {
        // The loop does nothing when it is already running or no game is stored; otherwise the
        // first poll comes after firstDelay ms.
        if (running || load().length() == 0) return
        running = true; handler.postDelayed(pollRun, firstDelay)
    }
    private val pollRun = object : Runnable {
        override fun run() {
            poll()
            // poll clears running once no game is stored; the loop then stops.
            if (running) handler.postDelayed(this, POLL_MS)
        }
    }

    private fun poll() {
        val g = load()
        if (g.length() == 0) { running = false; handler.removeCallbacks(pollRun); return }
        val now = System.currentTimeMillis()
        for (id in g.keys().asSequence().toList()) {
            val o = g.getJSONObject(id)
            val start = o.optLong("start")
            // A game with no "start" reads as 0, so it is forgotten at once; a game starting 20
            // minutes from now is skipped, and one starting in 5 minutes is fetched.
            if (now - start > 6 * 60 * 60 * 1000) { forget(id); continue }
            if (start - now <= 10 * 60 * 1000) {
                // The network call runs off the main thread, since Android rejects network I/O on
                // it.
                Thread { fetchAndCompare(id) }.start()
            }
        }
    }

    /** Placar (mandante, visitante) contado pelos gols do detalhe, considerando gols contra. */
    private fun goalsOf(game: Match, d: Detail): Pair<Int, Int> {
        val incs = d.incidents.filter { it.type == "goal" }
        if (incs.isEmpty()) return game.score ?: Pair(0, 0)
        var h = 0; var a = 0
        for (i in incs) {
            // An own goal counts for the other side: a home goal plus a home-flagged own goal
            // gives 1-1.
            val isHome = if (i.detail == "own-goal") !i.home else i.home
            if (isHome) h++ else a++
        }
        return Pair(h, a)
    }

    private fun fetchAndCompare(id: String) {
        // Any network, HTTP-status or parse failure drops this fetch silently, and the next poll
        // tries again.
        val (game, d) = runCatching {
            http.newCall(
                Request.Builder().url(System.getProperty("aurora.goals", "https://iptv.service.example") + "/api/games/${URLEncoder.encode(id, "UTF-8")}").build()
            ).execute().use { r ->
                if (!r.isSuccessful) error("HTTP ${r.code}")
                val root = JSONObject(r.body?.string().orEmpty())
                Pair(parseMatch(root.getJSONObject("game")), parseDetail(root.getJSONObject("detail")))
            }
        }.getOrNull() ?: return
        activity.runOnUiThread { compare(id, game, d) }
    }

    private fun compare(id: String, game: Match, d: Detail) {
        val total = goalsOf(game, d)
        val varIncs = d.incidents.filter { it.type == "var" && it.detail == "disallowed" }
        val s = seen[id]
        // The first result only records a baseline, so goals scored before watching began produce
        // no card.
        if (s == null) { seen[id] = Seen(total.first, total.second, varIncs.size); return }

        var sawVar = false
        if (varIncs.size > s.vars) {
            // With s.vars = 1 and three disallowed incidents, drop(1) shows two cards and vars
            // becomes 3.
            for (v in varIncs.drop(s.vars)) showVar(
                game, v.home, total, minuteText(v, game), v.reason
            )
            s.vars = varIncs.size
            sawVar = true
        }

        // One card per side no matter how many goals were added, so a jump from 1 to 3 shows one
        // card with the new score.
        if (total.first > s.home) showGoal(game, d, true, total)
        if (total.second > s.away) showGoal(game, d, false, total)

        // With a baseline of 2-1, a poll giving 1-1 is parked in pendingDrop and returns without
        // updating. Another 1-1 shows a VAR card for the home side and accepts 1-1. A different
        // lower pair replaces the pending one.
        if (total.first < s.home || total.second < s.away) {
            if (pendingDrop[id] == total) {
                // Skipped when a VAR card was already shown in this poll or in the one that first
                // returned the lower score.
                if (!sawVar && !s.dropVar) showVar(
                    game, total.first < s.home,
                    total, game.clock.orEmpty(),
                    varIncs.lastOrNull()?.reason
                )
                pendingDrop.remove(id)
            } else { pendingDrop[id] = total; s.dropVar = sawVar; return }
        } else {
            // Any result that is not lower discards a pending drop.
            pendingDrop.remove(id)
        }

        s.home = total.first; s.away = total.second
        // While a drop is pending, the early return delays this, so a finished game stays watched
        // until the drop settles.
        if (game.state == "finished") forget(id)
    }

    private fun container(): LinearLayout {
        val s = stack
        // A new host is built once the old stack is detached, for example after the content view
        // is replaced.
        if (s != null && s.isAttachedToWindow) return s
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val host = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
        }
        root.addView(host, FrameLayout.LayoutParams(px(520), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            rightMargin = px(56); topMargin = px(48)
        })
        stack = host
        return host
    }

    private fun minuteText(i: Incident, game: Match): String {
        // Minute 45 with 2 added gives "45+2'"; minute 0 falls back to the game clock or an empty
        // string.
        return if (i.minute > 0) if (i.added > 0) "${i.minute}+${i.added}'" else "${i.minute}'"
                else game.clock.orEmpty()
    }

    private fun push(card: GoalCard) {
        val host = container()
        // The newest card goes on top at index 0; the loop below evicts the oldest from the
        // bottom.
        host.addView(card, 0, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = px(10) })
        host.bringToFront()
        // mantém no máximo 3 cartões visíveis ao mesmo tempo.
        while (host.childCount > MAX_CARDS) host.removeViewAt(host.childCount - 1)
        // The parent check stops a card that was already evicted from being removed a second time.
        card.runLife(DURATION_MS) { if (card.parent === host) host.removeView(card) }
    }

    private fun showGoal(game: Match, d: Detail, home: Boolean, score: Pair<Int, Int>) {
        val team = if (home) game.home else game.away
        // Picks the latest goal credited to this side, applying the same own-goal rule as goalsOf.
        val inc = d.incidents.lastOrNull { it.type == "goal" && (if (it.detail == "own-goal") !it.home else it.home) == home }
        var scorer = inc?.player.orEmpty()
        if (inc?.detail == "own-goal" && scorer.isNotEmpty()) scorer = "$scorer (contra)"
        val sub = (inc?.let { minuteText(it, game) } ?: game.clock).orEmpty()
        push(GoalCard(activity, tv, game, team, home, score, sub, if (scorer.isNotEmpty()) "Jogador: $scorer" else "Acompanhe ao vivo", false))
    }

    private fun showVar(game: Match, home: Boolean, score: Pair<Int, Int>, minute: String, reason: String?) {
        val team = if (home) game.home else game.away
        push(GoalCard(activity, tv, game, team, home, score, minute, reason.orEmpty(), true))
    }

    /** Cartão de teste: com [varMode], mostra a variante de VAR/anulado. */
    fun preview(game: Match, varMode: Boolean = false) {
        val score = game.score ?: Pair(1, 0)
        if (varMode) showVar(game, true, score, "34'", "Impedimento")
        else showGoal(
            game,
            Detail(true, "none", emptyList(), null, null, emptyList(), emptyList(), "", 0, "", ""),
            true, score
        )
    }

    companion object {
        private const val POLL_MS = 15_000L
        private const val DURATION_MS = 8_000L
        private const val MAX_CARDS = 3
    }
}
